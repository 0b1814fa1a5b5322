/*
 * Runs Count_Reads_in_peaks on a generated BAM and a three-peak BED file and checks the count
 * written for each peak.
 */
package sydaDex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Count_Reads_in_peaksTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsReadsWhoseInsertPositionLiesInsideEachPeak() throws Exception
	{
		File bam = new TestBam("chr1", 1000, "scaffold_7", 500)
				.read("p", "chr1", 21, "10M", 99)		// insert 20
				.read("p", "chr1", 30, "10M", 147)		// insert 39, same name: counted once
				.read("r", "chr1", 5, "10M", 16)		// reverse: insert 14
				.read("edge", "chr1", 51, "10M", 0)		// insert 50, on the peak end: not inside
				.read("u", "chr1", 71, "*", 69)		// unmapped mate placed in a peak: not counted
				.read("s", "scaffold_7", 11, "10M", 0)	// insert 10
				.write(tmp.getRoot());
		File bed = tmp.newFile("peaks.bed");
		// The second peak's name column is not expected in the output, and the expected line order
		// differs from this file's order.
		Files.write(bed.toPath(), Arrays.asList("chr1\t60\t90", "chr1\t10\t50\tpeak1", "scaffold_7\t2\t40"));
		File out = new File(tmp.getRoot(), "peaks.bedgraph");

		Count_Reads_in_peaks.main(new String[] {"-i", bam.getPath(), "-b", bed.getPath(), "-o", out.getPath()});

		// chr1 10..50 gets 2, from pair p and read r; 60..90 gets 0 because only the unmapped read
		// lies there.
		assertEquals(Arrays.asList("scaffold_7\t2\t40\t1", "chr1\t10\t50\t2", "chr1\t60\t90\t0"), TestBam.lines(out));
	}
}
