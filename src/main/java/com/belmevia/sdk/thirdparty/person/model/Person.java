/*
 * Holds a contact's id and name and is built through create. toString writes them as id,name,
 * followed by " -- " and each detail when a detail list is set.
 */
package com.belmevia.sdk.thirdparty.person.model;

import java.util.List;

public final class Person {
	public long id; 
	private final String name;
	private List<PersonDetail> details;

	private Person(long id, String name){
		this.id = id;
		this.name = name;
	}
	
	public static Person create(long id, String name) {
		return new Person(id, name);
	}
	
	public final String getName() {
		return name;
	}

	

	public final String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append(id).append(',').append(name);
		if(details != null) {
			for(PersonDetail detail : details) {
				sb.append(" -- ").append(detail.toString());
			}
		}
		return sb.toString();
	}
	
	
}
