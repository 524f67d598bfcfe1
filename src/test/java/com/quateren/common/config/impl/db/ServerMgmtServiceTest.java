/*
 * Exercises the server instance registry through its singleton service: rows are inserted, read
 * back by instance id and type, listed, updated and deleted. One cleanup method runs both before
 * and after every test and deletes the two ids the tests use, so each test starts with neither row
 * present whatever an earlier run left behind. register builds and inserts an instance of the
 * shared test type, and the tests compare the service's answers against it.
 */
package com.quateren.common.config.impl.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quateren.common.api.ServerInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The server instance registry: rows keyed by instance id and server type. */
public class ServerMgmtServiceTest {

    /**
     * Every row the tests create uses this type, and lookups and deletes are keyed on id and type
     * together.
     */
    private static final String TYPE = "CFGTEST";

    private ServerMgmtService service;

    @Before
    @After
    public void cleanUp() throws Exception {
        service = ServerMgmtService.getInstance();
        service.deleteServerInstance("cfgtest-1", TYPE);
        service.deleteServerInstance("cfgtest-2", TYPE);
    }

    private ServerInstance register(String id, String name) throws Exception {
        ServerInstance si = new ServerInstance(id, TYPE);
        si.setInstanceName(name);
        si.setHostName("localhost");
        service.insertServerInstance(si);
        return si;
    }

    @Test
    public void insertedInstanceIsRetrievedByIdAndTypeAndListed() throws Exception {
        register("cfgtest-1", "first");
        ServerInstance read = service.retrieveServerInstance("cfgtest-1", TYPE);
        assertEquals("first", read.getInstanceName());
        assertEquals("localhost", read.getHostName());
        assertNotNull(read.getCreationDate());
        // The same id under another type is a different key, so this lookup finds nothing and
        // returns null.
        assertNull(service.retrieveServerInstance("cfgtest-1", "OTHERTYPE"));
        boolean listed = false;
        for (Object o : service.listServerInstance()) {
            // The |= keeps listed true once any listed instance has the id; the list holds untyped
            // Objects, hence the cast.
            listed |= "cfgtest-1".equals(((ServerInstance) o).getInstanceId());
        }
        assertTrue(listed);
    }

    @Test
    public void updateChangesOnlyTheMatchingRow() throws Exception {
        ServerInstance si = register("cfgtest-1", "first");
        si.setInstanceName("renamed");
        // updateServerInstance returns the count of rows changed: 1 for the registered row, and 0
        // below for cfgtest-2, which was never inserted.
        assertEquals(1, service.updateServerInstance(si));
        ServerInstance read = service.retrieveServerInstance("cfgtest-1", TYPE);
        assertEquals("renamed", read.getInstanceName());
        assertNotNull(read.getModifiedDate());
        assertEquals(0, service.updateServerInstance(new ServerInstance("cfgtest-2", TYPE)));
    }

    @Test
    public void deleteRemovesTheRowOfThatIdAndType() throws Exception {
        register("cfgtest-1", "first");
        register("cfgtest-2", "second");
        service.deleteServerInstance("cfgtest-1", TYPE);
        assertNull(service.retrieveServerInstance("cfgtest-1", TYPE));
        assertNotNull(service.retrieveServerInstance("cfgtest-2", TYPE));
    }
}
