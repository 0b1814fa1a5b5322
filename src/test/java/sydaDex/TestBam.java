/*
 * Collects contigs into a coordinate-sorted header and reads into a list, then writes both in one
 * call as reads.bam with its index; lines reads an output file back for comparison.
 */
package sydaDex;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the tests' inputs at run time: a coordinate-sorted BAM with its .bai index
 */
class TestBam
{
	final SAMFileHeader header = new SAMFileHeader();
	private final List<SAMRecord> reads = new ArrayList<SAMRecord>();

	/** contigs given as name and length */
	TestBam(Object... contigs)
	{
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		for (int i = 0; i < contigs.length; i += 2) {
			// Arguments must alternate a String name and an Integer length; an odd count or other
			// types throw.
			header.addSequence(new SAMSequenceRecord((String) contigs[i], (Integer) contigs[i + 1]));
		}
	}

	/** adds a read; a paired one gets its mate on the same contig */
	TestBam read(String name, String contig, int start, String cigar, int flags)
	{
		SAMRecord read = new SAMRecord(header);
		read.setReadName(name);
		read.setReferenceName(contig);
		read.setAlignmentStart(start);
		read.setCigarString(cigar);
		read.setFlags(flags);
		read.setMappingQuality(read.getReadUnmappedFlag() ? 0 : 60);
		read.setReadBases(SAMRecord.NULL_SEQUENCE);
		read.setBaseQualities(SAMRecord.NULL_QUALS);
		// The mate is placed at this read's own contig and start, not at any other added read.
		if (read.getReadPairedFlag()) {
			read.setMateReferenceName(contig);
			read.setMateAlignmentStart(start);
		}
		reads.add(read);
		return this;
	}

	File write(File dir) throws IOException
	{
		File bam = new File(dir, "reads.bam");
		// With presorted false the writer sorts the reads itself, so tests may add them in any
		// order; the fixed name allows one BAM per directory.
		try (SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, false, bam)) {
			for (SAMRecord read : reads) { writer.addAlignment(read); }
		}
		return bam;
	}

	static List<String> lines(File file) throws IOException
	{
		return Files.readAllLines(file.toPath());
	}
}
