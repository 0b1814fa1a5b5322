/*
 * Runs CoutXLsites on a generated BAM and checks one bedGraph line per crosslink site, in position
 * order, with its read count.
 */
package sydaDex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoutXLsitesTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsCrosslinkSitesOfFlag163And147Reads() throws Exception
	{
		File bam = new TestBam("chr1", 100)
				.read("a", "chr1", 10, "10M", 163)		// site 8
				.read("b", "chr1", 10, "5M", 163)		// site 8 again
				.read("c", "chr1", 2, "10M", 163)		// near the contig start: 0
				.read("d", "chr1", 20, "10M", 147)		// end 29: site 30
				.read("e", "chr1", 91, "10M", 147)		// end at the contig end: 100
				.read("f", "chr1", 40, "10M", 99)		// other flags are skipped
				.read("g", "chr1", 60, "10M", 83)
				.read("u", "*", 0, "*", 4)				// unmapped: skipped
				.write(tmp.getRoot());
		File out = new File(tmp.getRoot(), "xl.bedgraph");

		CoutXLsites.main(new String[] {"-i", bam.getPath(), "-o", out.getPath()});

		assertEquals(Arrays.asList("chr1\t0\t1\t1", "chr1\t8\t9\t2", "chr1\t30\t31\t1", "chr1\t100\t101\t1"),
				TestBam.lines(out));
	}
}
