package com.pelmevel.ypm.business.cartPricer.apps;

/**
 * Splits one shipping adjustment total over a number of lines across several executions: each
 * distributed line lowers the remainder, and the last line is given what remains.
 */
public class ItemQtyShipDistStruct {

	private boolean initialized = false;

	private int nLines = 0;

	private int nLinesDistributed = 0;

	private double totalAdj = 0d;

	private double remAdj = 0d;

	public boolean isInitialized() {
		return initialized;
	}

	public void initialize(int nLines, double totalAdj, double remAdj) {
		this.nLines = nLines;
		this.totalAdj = totalAdj;
		this.remAdj = remAdj;
		// Initializing again restarts the count of distributed lines.
		this.nLinesDistributed = 0;
		this.initialized = true;
	}

	/**
	 * Whether the next line to distribute to is the last one.
	 */
	public boolean isLastLine() {
		// With 3 lines, this is true once 2 lines have been distributed. With 0 or 1 line it is
		// true at once.
		return nLinesDistributed >= nLines - 1;
	}

	public double getTotalAdj() {
		return totalAdj;
	}

	public double getRemAdj() {
		return remAdj;
	}

	/**
	 * Records that one more line was given the applied amount.
	 */
	public void distribute(double applied) {
		// Example: a total of 10 over 3 lines gives 3.33 and 3.33, which leaves 3.34 for the last
		// line, so the parts add up to the total.
		remAdj -= applied;
		nLinesDistributed++;
	}
}
