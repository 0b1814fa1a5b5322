/*
 * Immutable value holding one peak's sequence name, start and end bounds and read count; the
 * constructor sets all four and the getters only return them.
 */
package sydaDex;

/**
 * A peak on one sequence, from start to end, with the number of reads counted in it
 */
public class Peak
{
	private String sequence;
	private int start;
	private int end;
	private int coverage;

	public Peak(String sequence, int start, int end, int coverage)
	{
		this.sequence = sequence;
		this.start = start;
		this.end = end;
		this.coverage = coverage;
	}

	public String getSequence() { return sequence; }

	public int getStart() { return start; }

	public int getEnd() { return end; }

	public int getCoverage() { return coverage; }
}
