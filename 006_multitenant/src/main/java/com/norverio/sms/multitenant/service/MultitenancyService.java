/*
 * Spring service that stores a tenant by handing it to the field-injected Mongo repository.
 */
package com.norverio.sms.multitenant.service;

import com.norverio.sms.multitenant.model.Tenant;
import com.norverio.sms.multitenant.repository.MultitenancyRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyService {
	
	@Autowired
	private MultitenancyRepository multitenancyRepository;

	public Tenant addTenant(final Tenant tenant) {
		// save inserts the tenant, or replaces a document with the same id, and returns the saved
		// entity.
		return  multitenancyRepository.save(tenant);
	}
	
	

}
