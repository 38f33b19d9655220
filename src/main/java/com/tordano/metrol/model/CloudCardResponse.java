/*
 * Plain holder of six String fields describing a card: a type code and name, a card code and name,
 * and an area id and name. The fields are public and also have getters and setters, so direct
 * access and accessors read and write the same value.
 */
package com.tordano.metrol.model;

public class CloudCardResponse {
	
	/**
	 * Public access lets code bypass the setters, so nothing checks or converts values on write.
	 */
	public String card_type;
	public String type_name;
	public String card_code;
	public String code_name;
	public String area_id;
	public String area_name;
	public String getCard_type() {
		return card_type;
	}
	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}
	public String getType_name() {
		return type_name;
	}
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}
	public String getCard_code() {
		return card_code;
	}
	public void setCard_code(String card_code) {
		this.card_code = card_code;
	}
	public String getCode_name() {
		return code_name;
	}
	public void setCode_name(String code_name) {
		this.code_name = code_name;
	}
	public String getArea_id() {
		return area_id;
	}
	public void setArea_id(String area_id) {
		this.area_id = area_id;
	}
	public String getArea_name() {
		return area_name;
	}
	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}
	
	
	

}
