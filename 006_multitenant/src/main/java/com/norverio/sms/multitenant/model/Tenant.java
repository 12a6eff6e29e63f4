/*
 * Mongo document with a single Integer field mapped by @Id to the document's _id, so ids are
 * unique per collection.
 */
package com.norverio.sms.multitenant.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class Tenant {

	@Id
	private Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
