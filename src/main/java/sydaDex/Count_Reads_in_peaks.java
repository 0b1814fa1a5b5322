package sydaDex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * For each BED peak, counts the reads whose insert position lies strictly inside it, and writes
 * the peaks sorted by start.
 */
public class Count_Reads_in_peaks 
{
	public static void main( String[] args )
    {
		Options options = new Options();
		options.addOption("i", "input-bam,", true, "Input bam file");
		options.addOption("b", "bed,", true, "Input bed file (e.g. narrowPeak file from Macs2)");
		options.addOption("o", "output", true, "Output name for bedgraph file");
		options.addOption("h", "help", false, "print this message");
		
		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		String toolName = "java -jar PeakCoverage2Bedgraph.jar";
		
		//initialize stuff for different command line options
		String bamFile = "";
		String bedFile = "";
		String outputFilename = "";
		
		//Parse command line options
		//and check if mandadory options are present
		try {
		    CommandLine line = parser.parse(options, args);
		    if (line.hasOption("h")) {
		    	formatter.printHelp(toolName, options, true);
		    	System.exit(0);
		    }
		    if (line.hasOption("i")) {
		    	bamFile = line.getOptionValue("i");
		    	File f = new File(bamFile);
		    	if(!f.exists()) { 
		    		System.err.println("Could not find input bam file" + bamFile + "!");
		    		formatter.printHelp(toolName, options, true);
		    		System.exit(0);
		    	}
		    }
		    else {
		    	System.err.println("Please define an input bam file.");
		    	formatter.printHelp(toolName, options, true);
		    	System.exit(0);
		    }
		    if (line.hasOption("b")) {
		    	bedFile = line.getOptionValue("b");
		    	File f = new File(bedFile);
		    	if(!f.exists()) { 
		    		System.err.println("Could not find input bed file" + bedFile + "!");
		    		formatter.printHelp(toolName, options, true);
		    		System.exit(0);
		    	}
		    }
		    else {
		    	System.err.println("Please define an input bed file.");
		    	formatter.printHelp(toolName, options, true);
		    	System.exit(0);
		    }
		    if (line.hasOption("o")) {
		    	outputFilename = line.getOptionValue("o");
		    }
		    else {
		    	System.err.println("Please define an output file name!");
		    	formatter.printHelp(toolName, options, true);
		    	System.exit(0);
		    }
		}
	    catch( ParseException exp ) {
	        // oops, something went wrong
	        System.err.println( "Parsing failed.  Reason: " + exp.getMessage() );
	        formatter.printHelp( toolName, options);
	        System.exit(1);
	    }
		
		/* read peak file and store information in hashmap
		 */
		HashMap <String,HashMap <String, Integer[]>> peakMap = new HashMap <String, HashMap <String,Integer[]>> ();
		try (BufferedReader bed_input = new BufferedReader(new FileReader(bedFile))) {
			String line = null;
			while ( (line = bed_input.readLine()) != null ) {
				// Every line needs at least three tab-separated columns, with integer start and
				// end. A header or track line throws when parsed.
				String [] content = line.split("\t");
				String chr = content[0];
				
				Integer [] interval = new Integer[2];
				interval[0] = Integer.parseInt(content[1]);
				interval[1] = Integer.parseInt(content[2]);
				// The name chr_start_end is the key, so a repeated interval on the same chromosome
				// is stored once. Before writing, the last two "_" fields give start and end back,
				// and all before them the chromosome, which may itself contain "_".
				String peak_name = chr + "_" + interval[0] + "_" + interval[1];
				
				HashMap <String, Integer[] > peakMap4Chromosome = new HashMap <String, Integer[] > ();
				if (!peakMap.containsKey(chr)) { peakMap4Chromosome.put(peak_name, interval);}
				else {
					peakMap4Chromosome = peakMap.get(chr);
					peakMap4Chromosome.put(peak_name, interval);
				}
				peakMap.put(chr, peakMap4Chromosome);
			}
			bed_input.close();
		} catch (IOException e) {
		e.printStackTrace();
		System.exit(1);
		}
		                   
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(bamFile))) {
			SAMSequenceDictionary seq_dict = reader.getFileHeader().getSequenceDictionary();
						
			//first get chromosomes in BAM file
			HashMap <String, Integer> contig2Length = new HashMap <String, Integer>();
			Iterator<SAMSequenceRecord> seq_iter = seq_dict.getSequences().iterator();
			while (seq_iter.hasNext()) {
				SAMSequenceRecord samRec = seq_iter.next();
				System.out.println(samRec.getContig());
				System.out.println(samRec.getSequenceLength());
				contig2Length.put(samRec.getSequenceName(), samRec.getSequenceLength());
			}
			
			//number of reads whose insert position lies inside each peak
			HashMap <String, Integer> readMap = new HashMap <String, Integer>();
			
			//now iterate over bamFile
			SAMRecordIterator readIter = null;
			
			//iterate over chromosomes with peaks
			Iterator<String> chromosome_iterator_peaks = peakMap.keySet().iterator();
			
			while (chromosome_iterator_peaks.hasNext()) {
				String current_chr = chromosome_iterator_peaks.next();
				HashMap <String, Integer[]> peakMap4Chromosome = peakMap.get(current_chr);
				Iterator<String> peak_iterator = peakMap4Chromosome.keySet().iterator();
				
				// Every peak chromosome must be in the BAM header; otherwise the lookup gives null
				// and unboxing it throws.
				int chr_length = contig2Length.get(current_chr);
				while (peak_iterator.hasNext()) {
					String peak_name = peak_iterator.next();
					Integer [] interval = peakMap4Chromosome.get(peak_name);
					
					//extend current peak by 2000 nt to the left and right
					// if peak lies closer to the end of the chromosome than this distance, the search region is clipped
					//note: we need to adjust for [0,start], where we use (0, start] instead)
					int searchStart = Math.max(1, interval[0] - 2000);
					// Search window example: a peak 500..800 on a 10000 nt contig is queried as
					// 1..2800. The query is 1-based and inclusive, and with contained=false it
					// returns every read overlapping the window.
					int searchEnd   = Math.min(chr_length, interval[1] + 2000);
					
					//query bamFile to get all reads in the interval
					readIter = reader.query(current_chr, searchStart, searchEnd, false);
					
					//hashmap for all read names in that interval
					HashMap <String, Boolean> readList = new HashMap <String, Boolean> ();
					
					int intervalCounts = 0;
					int minValue = 10000;
					int maxValue = -1;
					while (readIter.hasNext()) {
						SAMRecord read = readIter.next();
						// an unmapped mate placed at its partner's position has no insert position
						if (read.getReadUnmappedFlag()) { continue; }
						// readList is rebuilt for each peak, so a read name counts at most once
						// per peak; both mates of a pair share a name. Only counted names are
						// recorded, so a mate outside the peak does not block the other.
						if (readList.containsKey(read.getReadName())) {
							//skip reads whose name was already counted for this peak
							continue;
						}
						int start  = read.getAlignmentStart();
						int length = read.getLengthOnReference();
							
						//take into account strand orientation 
						int insertPosition = -1;
						// Reverse-strand reads use the 1-based alignment end; forward reads use
						// start-1. For example, start 101 gives 100 forward, and start 101 with
						// length 50 gives 150 reverse.
						if ( read.getReadNegativeStrandFlag() ) { insertPosition = start + length -1; }
						else 									{ insertPosition = start - 1;			 }
						
						//take only in case where insert position is in peak
						if ((insertPosition >  interval[0]) & (insertPosition < interval[1])) {
							intervalCounts++;
							readList.put(read.getReadName(), true);
							
							if (insertPosition < minValue)	{ minValue = insertPosition; }
							if (insertPosition > maxValue)  { maxValue = insertPosition; }
						}
					}
					// Peaks with no qualifying reads are still written, with count 0.
					readMap.put(peak_name, intervalCounts);
					readIter.close();
				}
			}
			
			//now write output to file
			ArrayList <Peak> peakArr = new ArrayList<Peak>(); 
			for (String peakKey: readMap.keySet()) {
				Integer peakCov = readMap.get(peakKey);
				int endSep = peakKey.lastIndexOf("_");
				int startSep = peakKey.lastIndexOf("_", endSep - 1);
				peakArr.add(new Peak(peakKey.substring(0, startSep), Integer.parseInt(peakKey.substring(startSep + 1, endSep)), 
						Integer.parseInt(peakKey.substring(endSep + 1)), peakCov));
			} 
			
			// Only start is compared, so peaks from different chromosomes interleave in the
			// output.
			Collections.sort(peakArr, new SortPeaks()); 
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFilename));
			for (Peak peak: peakArr) {
				out.write(peak.getSequence() + "\t" + peak.getStart() + "\t" + peak.getEnd() + "\t" + peak.getCoverage() + "\n");
			} 
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
    }
}
