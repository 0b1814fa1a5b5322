/*
 * Runs Bam2Bedgraph on a generated BAM and checks its per-base bedGraph, then runs it with -h in a
 * child JVM to check the usage text and exit status.
 */
package sydaDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Bam2BedgraphTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesPerBaseCoverageOfContigsWithReads() throws Exception
	{
		File bam = new TestBam("chrA", 10, "chrB", 4, "chrC", 5)
				.read("a", "chrA", 2, "2M1D2M", 0)	// bases 2..6, 4 deleted
				.read("b", "chrA", 5, "3M", 16)		// bases 5..7
				.read("c", "chrB", 1, "3M", 0)
				.read("u", "*", 0, "*", 4)			// unmapped: skipped
				.write(tmp.getRoot());
		File out = new File(tmp.getRoot(), "cov.bedgraph");

		Bam2Bedgraph.main(new String[] {"-i", bam.getPath(), "-o", out.getPath()});

		List<String> expected = new ArrayList<String>();
		// Index 3 is the base that read a deletes, yet it is expected at 1, so deleted bases count
		// as covered; indices 4 and 5 get both reads.
		int [] chrA = {0, 1, 1, 1, 2, 2, 1, 0, 0, 0};
		for (int i = 0; i < chrA.length; i++) { expected.add("chrA\t" + i + "\t" + (i + 1) + "\t" + chrA[i]); }
		// Every base is expected, zeros included, while chrC gets no lines because no read maps to
		// it.
		expected.addAll(Arrays.asList("chrB\t0\t1\t1", "chrB\t1\t2\t1", "chrB\t2\t3\t1", "chrB\t3\t4\t0"));
		List<String> lines = TestBam.lines(out);
		// Plain string sorting gives the expected order only because every chrA start is a single
		// digit.
		Collections.sort(lines);	// the contig order is not fixed
		assertEquals(expected, lines);
	}

	@Test
	public void helpIsPrintedAndTheToolExits() throws Exception
	{
		// -h ends in System.exit, so it runs in a child JVM on the test class path
		Process java = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "sydaDex.Bam2Bedgraph", "-h")
				.redirectErrorStream(true).start();
		// Reading all output before waitFor keeps a full pipe from stalling the child, and the
		// merged stream finds the usage text on stdout or stderr.
		String output = new String(java.getInputStream().readAllBytes());

		assertEquals(0, java.waitFor());
		assertTrue(output, output.contains("usage: java -jar Bam2Bed.jar"));
	}
}
