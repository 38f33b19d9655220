/*
 * Wraps a list of BillDetail entries; the list is null until setResult_list is called.
 */
package com.tordano.metrol.model;

import java.util.List;

public class BillResponseModel {
	private List<BillDetail> result_list;

	public List<BillDetail> getResult_list() {
		return result_list;
	}

	public void setResult_list(List<BillDetail> result_list) {
		this.result_list = result_list;
	}
	
	

}
