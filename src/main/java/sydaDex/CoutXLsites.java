package sydaDex;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Generate a bedgraph containing the crosslink site coverage at each location
 */
public class CoutXLsites 
{
	/**
	 * Reads -i (BAM) and -o (output path); -h prints help and exits.
	 */
	public static void main( String[] args )
    {
		Options options = new Options();
		options.addOption("i", "input,", true, "Input bam file");
		options.addOption("o", "output", true, "Output name for gedgraph file");
		options.addOption("h", "help", false, "print this message");
		
		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		String toolName = "java -jar Pileup_XLsites.jar";
		
		//initialize stuff for different command line options
		String bamFile = null;
		String outputFilename = null;
		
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
		
		                   
		try (SamReader reader = SamReaderFactory.makeDefault().open(new File(bamFile))) {
			SAMSequenceDictionary seq_dict = reader.getFileHeader().getSequenceDictionary();
						
			//initialize datastructure for results
			HashMap <String, HashMap <Integer,Integer>> bedGraph = new HashMap <String, HashMap <Integer,Integer>>();
			
			//Loop over all reads in BAM file, take only reverse or forward orientation
			// and then add 1 to the corresponding interval in reference
			for (SAMRecord samRecord: reader) {
				//unmapped reads lie on no contig and are never flag 163 or 147
				if (samRecord.getReadUnmappedFlag()) continue;
				String contig = samRecord.getContig();
				int start = samRecord.getAlignmentStart();
				int end   = samRecord.getAlignmentEnd();
				int flag  = samRecord.getFlags();
				int seqLength = seq_dict.getSequence(contig).getSequenceLength();
				
				int xl_site = 0;
				
				//only reads with flag 163 (forward) or 147 (reverse) are used;
				//the XL site lies next to the alignment start or end, clipped to the contig
				if 	    (flag == 163) { xl_site = (start <= 2) ? 0 : start - 2; 	} 
				else if (flag == 147) { xl_site = (end < seqLength) ? end + 1 : end;} 
				else continue;
				
				//now check we have already seen this position (if yes, take the hashmap as container, else create it
				//and increase it by 1)
				HashMap <Integer,Integer> contig_hashmap = null;
				// The per-contig map is created on the first site of that contig and stored back
				// after every update.
				if (bedGraph.containsKey(contig)) {
					contig_hashmap = bedGraph.get(contig);
				}
				else {
					contig_hashmap = new HashMap <Integer,Integer>();
				}
				
				//check if we have seen this cross-link site already
				if (contig_hashmap.containsKey(xl_site)) {
					contig_hashmap.put(xl_site, contig_hashmap.get(xl_site) + 1);
				}
				else {
					contig_hashmap.put(xl_site, 1);
				}
				bedGraph.put(contig, contig_hashmap);
			}
			reader.close();
			
			//now write output to file
			BufferedWriter out = new BufferedWriter(new FileWriter(outputFilename));
			
			//iterate over all keys(chromosomes) of bedGraph and then get the XL sites for this chromosome
			//then sort them (with information about the counts
			for (String contigKey: bedGraph.keySet()) {
				HashMap<Integer,Integer> contig_hashmap = bedGraph.get(contigKey);
				
				//sort entries of hashmap
				LinkedHashMap<Integer, Integer> sortedHash = contig_hashmap.entrySet().stream()
		                .sorted(Map.Entry.<Integer, Integer>comparingByKey())
		                .collect(Collectors.toMap(
		                    Map.Entry::getKey, 
		                    Map.Entry::getValue, 
		                    (oldValue, newValue) -> oldValue, LinkedHashMap::new));
				
				//write sorted entries to file
		        for (Iterator<Map.Entry<Integer, Integer>> sortedHashIterator = sortedHash.entrySet().iterator(); sortedHashIterator.hasNext();) {
		            Map.Entry<Integer, Integer> xl_site = sortedHashIterator.next();
		            // Only sites with at least one read are written, as [site, site+1) with their
		            // count.
		            out.write(contigKey + "\t" + xl_site.getKey() + "\t" + (xl_site.getKey() + 1) + "\t" + xl_site.getValue() + "\n");
		        }
			} 
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
