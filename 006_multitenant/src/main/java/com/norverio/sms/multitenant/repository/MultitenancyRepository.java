/*
 * Spring Data MongoDB repository for Tenant documents keyed by an Integer id, with inherited CRUD
 * operations only.
 */
package com.norverio.sms.multitenant.repository;

import com.norverio.sms.multitenant.model.Tenant;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface MultitenancyRepository  extends MongoRepository<Tenant, Integer>{

	
	
}
