/*
 * Builds per-base read coverage from a BAM file and writes it as a bedgraph. The header's sequence
 * lengths size one counter array per contig, each mapped read adds one to every base of its
 * reference span, and the arrays are then written out base by base. Input and output paths come
 * from -i and -o, and the fixed paths are used when an option is absent.
 */
package sydaDex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Bam2Bedgraph 
{
	public static void main( String[] args )
    {
		Options options = new Options();
		options.addOption("i", "input,", true, "Input bam file");
		options.addOption("o", "output", true, "Output name for gedgraph file");
		options.addOption("h", "help", false, "print this message");
		
		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		String toolName = "java -jar Bam2Bed.jar";
		
		//fixed input and output paths, used where -i or -o is not given
		String bamFile = "/Users/exampleuser/LRIB/SND1/POPART/bam_files/SCoV2_gRNA-rep1_paired.bam";
		String outputFilename = "/Users/exampleuser/LRIB/SND1/POPART/SCoV2_gRNA-rep1_paired.bedgraph";
		
		//Parse command line options
		try {
		    CommandLine line = parser.parse(options, args);
		    if (line.hasOption("h")) {
		    	formatter.printHelp(toolName, options, true);
		    	System.exit(0);
		    }
		    // The second argument is returned when the option is missing, so the fixed path above
		    // stays in place.
		    bamFile = line.getOptionValue("i", bamFile);
		    outputFilename = line.getOptionValue("o", outputFilename);
		}
	    catch( ParseException exp ) {
	        // oops, something went wrong
	        System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
	        formatter.printHelp( toolName, options);
	        System.exit(1);
	    }
		
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(bamFile))) {
			SAMSequenceDictionary seq_dict = reader.getFileHeader().getSequenceDictionary();
						
			//first get chromosomes in BAM file
			HashMap <String, Integer> contig2Length = new HashMap <String, Integer>();
			Iterator<SAMSequenceRecord> seq_iter = seq_dict.getSequences().iterator();
			// Index 0 of each array holds the count for reference position 1.
			HashMap <String, Integer[]> bedGraph = new HashMap <String, Integer[]>();
			while (seq_iter.hasNext()) {
				SAMSequenceRecord samRec = seq_iter.next();
				System.out.println(samRec.getContig());
				System.out.println(samRec.getSequenceLength());
				// Keyed by sequence name, which sizes the arrays below.
				contig2Length.put(samRec.getSequenceName(), samRec.getSequenceLength());
			}
			
			//now iterate over bamFile
			for (SAMRecord read: reader) {
				// unmapped reads lie on no contig and add no coverage
				if (read.getReadUnmappedFlag()) { continue; }
				String contig = read.getContig();
				int start = read.getAlignmentStart();
				int end = read.getAlignmentEnd();
				if (!bedGraph.containsKey(contig)) {
					// Arrays are created only when a contig's first mapped read appears, so
					// contigs without mapped reads are absent from the output.
					Integer [] countInt = new Integer[contig2Length.get(contig)];
					for (int i = 0; i < countInt.length; i++) {
						countInt[i] = 0;
					}
					bedGraph.put(contig, countInt);
					System.out.println(countInt.length);
				}
				//get counts for this contig
				Integer [] countInt = bedGraph.get(contig);
				
				// The one-based span start..end becomes indices start-1..end-1, for example start
				// 5 and end 7 give indices 4, 5 and 6. Deletions and skipped regions inside the
				// alignment are counted too.
				for (int i = start - 1; i < end; i++) {
					countInt[i] = countInt[i] + 1;
				}
			}
			reader.close();
		
			//now write output to file
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFilename));
			
			// HashMap order is unspecified, so contigs need not follow header order.
			for (String contigKey: bedGraph.keySet()) {
				Integer [] contigCov = bedGraph.get(contigKey);
				for (int i = 0; i < contigCov.length; i++) {
					// Every base is written, zeros included, as the half-open interval [i, i+1).
					out.write(contigKey + "\t" + i + "\t" + (i+1) + "\t" + contigCov[i] + "\n");
				}

			} 
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }
}
