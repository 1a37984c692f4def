/*
 * Runs one paged query through GeneralDAO under each SQL dialect, each against an H2 database in
 * the matching compatibility mode, and checks which ids come back. For every dialect a fresh SQL
 * file names the dialect class and defines item.list with item.list.autopage=db, then page passes
 * offset, pagesize and pageend as string parameters and reads the id of each row.
 */
package com.garvitor.sweb.dao;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 每种方言的分页SQL在H2对应的兼容模式下执行，SQL用大写的关键字
 */
public class DialectTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Pairs of H2 compatibility mode and dialect class name; both SQL Server dialects run in the
     * same mode.
     */
    private static final String[][] DIALECTS = { { "MySQL", "MySQLDialect" }, { "PostgreSQL", "PostGreDialect" },
            { "Oracle", "OracleDialect" }, { "MSSQLServer", "SQLServerDialect" },
            { "MSSQLServer", "SQLServer2005Dialect" } };

    /**
     * Derives the three paging values from offset and count, e.g. offset 2 and count 2 give
     * pageend 4, and collects each row's id as an int; the Number cast accepts whatever numeric
     * type the driver returns.
     */
    private List<Object> page(GeneralDAO dao, String key, int offset, int count) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("offset", String.valueOf(offset));
        map.put("pagesize", String.valueOf(count));
        map.put("pageend", String.valueOf(offset + count));
        List<Object> ids = new ArrayList<Object>();
        for (Object row : dao.queryForMapList(key, map)) {
            ids.add(((Number) ((Map) row).get("id")).intValue());
        }
        return ids;
    }

    @Test
    public void eachDialectReturnsOnePage() throws Exception {
        for (String[] dialect : DIALECTS) {
            GeneralDAO dao = GeneralDAOTest.createDAO(folder.newFile(dialect[1] + ".sql"),
                    "dialect.db=com.garvitor.sweb.dao.dialect." + dialect[1] + "\n"
                            + "item.list=SELECT id,description FROM t_item ORDER BY description DESC\n"
                            + "item.list.autopage=db\n",
                    GeneralDAOTest.h2(dialect[1], dialect[0], "create table t_item(id int primary key, description varchar(20))",
                            "insert into t_item values(1,'a'),(2,'b'),(3,'c'),(4,'d'),(5,'e')"));
            // Sorted by description descending the ids are 5,4,3,2,1, so skipping 2 and taking 2
            // gives 3 and 2, and offset 4 with count 1 leaves only 1.
            assertEquals(dialect[1], Arrays.asList(3, 2), page(dao, "item.list.autopage", 2, 2));
            assertEquals(dialect[1], Arrays.asList(1), page(dao, "item.list.autopage", 4, 1));
            // Only dialects whose SQL set has a first-page variant are checked for it, and from
            // offset 0 it must give the top two, 5 and 4.
            if (dao.isSQLExist("item.list.autopage.first")) {
                assertEquals(dialect[1], Arrays.asList(5, 4), page(dao, "item.list.autopage.first", 0, 2));
            }
        }
    }
}
