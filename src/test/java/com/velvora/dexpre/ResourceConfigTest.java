/*
 * Tests how ResourceConfig loads configuration and how its lookups behave: the default load
 * through main, a load from a set path, and refusals of an unknown service code and of a
 * deployment without a Type. ResourceConfig holds its configuration statically, so every test
 * changes shared state. The @After method reloads the configuration under target/etc/dexpre/ so
 * the next test starts from the shipped setup.
 */
package com.velvora.dexpre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velvora.dexpre.exception.DataFormatException;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

public class ResourceConfigTest {

	@After
	public void shippedConfig() throws Exception {
		ResourceConfig.setDexpreCfgPath("target/etc/dexpre/");
		ResourceConfig.loadDexpreConfig(true);
	}

	@Test
	public void mainLoadsTheShippedConfigurationAndLooksItUp() throws Exception {
		// With no path set, main loads the shipped configuration that the assertions below check.
		ResourceConfig.setDexpreCfgPath(null);
		ResourceConfig.setDexpreDepType("WEB");
		ResourceConfig.main(null);

		assertEquals("9301", ResourceConfig.getDeploymentByID("C_SK_CLIENT").get("Port"));
		assertEquals("S_SUM", ResourceConfig.getTransactionByServiceCode("100001", "S_SK_SERVER").getID());
		assertEquals(4, ResourceConfig.getMessageByID("REQ_SUM").getFields().length);
		assertEquals("oracle", ResourceConfig.getDBType());
		assertFalse(ResourceConfig.isClientDbLog());
		List<Map<String, String>> servers = ResourceConfig.getSKSrvDeploy();
		assertEquals(1, servers.size());
		assertEquals("S_SK_SERVER", servers.get(0).get("ID"));
	}

	@Test(expected = DataFormatException.class)
	public void unknownServiceCodeIsRefused() throws Exception {
		ResourceConfig.loadDexpreConfig(true);
		ResourceConfig.getTransactionByServiceCode("999999", "S_SK_SERVER");
	}

	@Test
	public void loadsFromThePathThatWasSet() throws Exception {
		ResourceConfig.setDexpreCfgPath("src/test/resources/cfg/");
		ResourceConfig.loadDexpreConfig(true);

		assertEquals("9399", ResourceConfig.getDeploymentByID("T_ONLY_HERE").get("Port"));
		// Loading replaces the earlier deployments instead of adding to them, so S_SK_SERVER is
		// gone.
		assertNull(ResourceConfig.getDeploymentByID("S_SK_SERVER"));
		assertEquals("GBK", ResourceConfig.getDefaultCharSet());
		assertTrue(ResourceConfig.isClientDbLog());
		assertFalse(ResourceConfig.isInUse());
		// messages.xml holds only messages, app.xml only a transaction without a description
		assertEquals("", ResourceConfig.getTransactionByCode("T_ONLY").getTransDescription());
	}

	@Test
	public void deploymentWithoutTypeIsRefused() throws Exception {
		ResourceConfig.setDexpreCfgPath("src/test/resources/badcfg/");
		try {
			ResourceConfig.loadDexpreConfig(true);
			fail();
		} catch (Exception e) {
			// A failed load keeps none of the bad file's deployments.
			assertNull(ResourceConfig.getDeploymentByID("T_NO_TYPE"));
		}
	}
}
