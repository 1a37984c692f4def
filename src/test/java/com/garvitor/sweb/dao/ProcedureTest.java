/*
 * Creates a MariaDB stored procedure with in, out and inout parameters and calls it through
 * GeneralDAO, once with values from a map and once from a model's getters. The procedure sums a
 * and b into total and appends '=' and the total to label, and the DAO hands back only the out and
 * inout values, keyed by parameter name.
 */
package com.garvitor.sweb.dao;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * 存储过程，MariaDB (.ci/run建库和用户，URL可由-Dsweb.test.mariadb.url指定)
 */
public class ProcedureTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Model whose getters supply a, b and label, so the call gives 4+5=9 and label model=9.
     */
    public static class Sum {
        public int getA() { return 4; }
        public int getB() { return 5; }
        public String getLabel() { return "model"; }
    }

    @Test
    public void procedureReturnsOutParameters() throws Exception {
        MariaDbDataSource ds = new MariaDbDataSource(System.getProperty("sweb.test.mariadb.url",
                "jdbc:mariadb://localhost:3306/sweb_test?user=sweb&password=sweb"));
        // Drops and recreates the procedure so every run starts from the same definition.
        try (Connection conn = ds.getConnection(); Statement st = conn.createStatement()) {
            st.execute("drop procedure if exists sweb_add");
            st.execute("create procedure sweb_add(in a int, in b int, out total int, inout label varchar(40))"
                    + " begin set total = a + b; set label = concat(label, '=', total); end");
        }
        // Each bracket gives a parameter name, its type and, for the last two, its direction.
        GeneralDAO dao = GeneralDAOTest.createDAO(folder.newFile("proc.sql"),
                "proc.add={call sweb_add([a:int],[b:int],[total:int:out],[label:string:inout])}\n", ds);

        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "2");
        map.put("b", "3");
        map.put("label", "map");
        Map out = dao.execProcedureWithMap("proc.add", map);
        // Only total and label come back, so two entries: 2+3=5 and map=5.
        assertEquals(2, out.size());
        assertEquals(5, ((Number) out.get("total")).intValue());
        assertEquals("map=5", out.get("label"));

        out = dao.execProcedureWithModel("proc.add", new Sum());
        assertEquals(9, ((Number) out.get("total")).intValue());
        assertEquals("model=9", out.get("label"));
    }
}
