/*
 * Carries one page of query results with the numbers needed to page through them: the items, the
 * page size, the total count and the page index. The constructor only forwards to the setters. No
 * page count or bounds are computed or checked.
 */
package com.im.client.db;

import java.util.List;

/**
 * 分页数据
 * @param <e>
 */
public class PagingData<e> {	

	private List<e> datalist;	//分页数据
	private int perpagecount;	//每页数量
	private int totalcount;		//总数
	private int pageindex;		//页索引

	/**
	 * The argument order is list, total, per-page, index, which differs from the setter order.
	 * Swapping the two int arguments compiles silently.
	 */
	public PagingData(List<e> datalist,int totalcount,int perpagecount,int pageindex) {
		setDatalist(datalist);
		setPerpagecount(perpagecount);
		setTotalcount(totalcount);
		setPageindex(pageindex);
	}
	public void setDatalist(List<e> datalist){
		this.datalist = datalist;
	}
	public List<e> getDatalist(){
		return this.datalist;
	}

	public void setPerpagecount(int perpagecount){
		this.perpagecount = perpagecount;
	}
	public int getPerpagecount(){
		return this.perpagecount;
	}
	
	public void setTotalcount(int totalcount){
		this.totalcount = totalcount;
	}
	public int getTotalcount(){
		return this.totalcount;
	}
	
	public void setPageindex(int pageindex){
		this.pageindex = pageindex;
	}
	public int getPageindex(){
		return this.pageindex;
	}
}
