/*
 * Starts an in-memory MongoDB wire server on a free local port and boots the Spring application
 * against it through the spring.data.mongodb.uri argument. Both are closed after all tests. One
 * test stores tenants through MultitenancyService and reads them back through
 * MultitenancyRepository; the other exercises RandomNumGenerator directly, without Spring.
 */
package com.norverio.sms.multitenant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

import com.norverio.sms.multitenant.config.RandomNumGenerator;
import com.norverio.sms.multitenant.model.Tenant;
import com.norverio.sms.multitenant.repository.MultitenancyRepository;
import com.norverio.sms.multitenant.service.MultitenancyService;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

class MultitenantApplicationTest {

	private static MongoServer server;
	private static ConfigurableApplicationContext context;

	@BeforeAll
	static void start() {
		server = new MongoServer(new MemoryBackend());
		// Port 0 lets the OS choose a free port; getLocalAddress then gives the real port for the
		// URI.
		server.bind("127.0.0.1", 0);
		context = SpringApplication.run(MultitenantApplication.class,
				"--spring.data.mongodb.uri=mongodb://127.0.0.1:" + server.getLocalAddress().getPort() + "/multitenant");
	}

	@AfterAll
	static void stop() {
		// The context is closed before the server, so the application's Mongo client shuts down
		// while the server is still up.
		context.close();
		server.shutdown();
	}

	private static Tenant tenant(int id) {
		Tenant tenant = new Tenant();
		tenant.setId(id);
		return tenant;
	}

	@Test
	void addTenantStoresEachIdOnceAndReplacesAnExistingOne() {
		MultitenancyService service = context.getBean(MultitenancyService.class);
		service.addTenant(tenant(7));
		service.addTenant(tenant(3));
		// Re-adding id 7 returns a tenant with id 7, and the check below shows the store still
		// holds 3 and 7 once each, not three documents.
		assertEquals(7, service.addTenant(tenant(7)).getId());

		List<Integer> ids = context.getBean(MultitenancyRepository.class).findAll().stream()
				.map(Tenant::getId).sorted().collect(Collectors.toList());
		assertEquals(List.of(3, 7), ids);
	}

	@Test
	void generatorIndicesGiveAPermutationOfTheRange() {
		// The range 10..29 holds 20 values, and indices 0..19 are each drawn once. The sorted
		// result must equal 10..29 exactly, so no value may repeat or be missing.
		RandomNumGenerator generator = new RandomNumGenerator(10, 29);
		List<Integer> drawn = new ArrayList<>();
		for (int index = 0; index <= 19; index++) {
			drawn.add(generator.generateNewRandom(index));
		}
		drawn.sort(null);
		assertEquals(IntStream.rangeClosed(10, 29).boxed().collect(Collectors.toList()), drawn);
	}
}
