// Stand-in for the server's YFCPageData: which page of a list was read.
package com.pelmevel.yfc.dblayer.page;

public class YFCPageData {

	private final int pageNumber;
	private final int pageSize;
	private final boolean lastPage;

	public YFCPageData(int pageNumber, int pageSize, boolean lastPage) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.lastPage = lastPage;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	public int getPageSize() {
		return pageSize;
	}

	public boolean isFirstPage() {
		return pageNumber <= 1;
	}

	public boolean isLastPage() {
		return lastPage;
	}
}
