/*
 * Loads named SQL texts from a properties file, plus any files listed under sql.include, into a
 * map of parsed SQLStatement objects keyed by property name. init rebuilds everything in order: it
 * loads the main file, then merges the includes into the same Properties, so a repeated key takes
 * the later file's value. It then creates dialect objects from dialect.* keys and finally parses
 * each remaining key, adding paging variants for keys that have a .autopage entry. setSqlFile must
 * be called before init, and setParamToken too if its tokens are to apply. The manager registers
 * itself with FileReloadMonitor for every file it reads, and reload simply reruns init; init and
 * getSQLStatement are synchronized, so a lookup waits for a rebuild to finish.
 */
package com.garvitor.sweb.dao;

import com.garvitor.sweb.util.FileReloadMonitor;
import com.garvitor.sweb.util.ReloadListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SQLManager implements ReloadListener {
	/**
	 * Path of the main properties file; include names without a leading slash are resolved against
	 * its parent directory.
	 */
	private String sqlFile;
	private HashMap<String, SQLStatement> sqlMap;
	private HashMap<String, SQLDialect> dialectMap;
	/**
	 * Marker delimiters handed to every SQLStatement; the default is square brackets.
	 */
	private char paramOpenToken = '[';
	private char paramCloseToken = ']';
	private static final Log logger = LogFactory.getLog(SQLManager.class);
	private static final String DIALECT_PREFIX = "dialect.";
	private static final String AUTO_PAGE_SUFFIX = ".autopage";
	private static final String AUTO_FIRST_PAGE_SUFFIX = ".first";

	public SQLManager() {

	}

	/**
	 * Only records the path and registers for reloads; nothing is loaded until init runs.
	 */
	public void setSqlFile(String sqlFile) {
		this.sqlFile = sqlFile;
		FileReloadMonitor.getInstance().addReloadListener(sqlFile, this);
	}

	/**
	 * Takes the first two characters as the open and close tokens, so "{}" gives '{' and '}'. Null
	 * or a one-character string keeps the current tokens, and statements parsed earlier keep their
	 * old tokens until init runs again.
	 */
	public void setParamToken(String token) {
		if (token == null || token.length() < 2) {
			return;
		}

		paramOpenToken = token.charAt(0);
		paramCloseToken = token.charAt(1);
	}

	/**
	 * Merges the file's entries into prop; a missing or unreadable file is only logged, so init
	 * goes on with what it already has.
	 */
	private void loadProperties(Properties prop, String filename) {
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(filename);
			prop.load(fin);
		} catch (FileNotFoundException e) {
			logger.error("load sql file error:", e);
		} catch (IOException e) {
			logger.error("load sql file error:", e);
		}
		finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Splits a comma-separated list without trimming; for example, main file "conf/sql.properties"
	 * with include "user.properties" gives "conf/user.properties". Each resolved file is also
	 * registered for reloads.
	 */
	private void loadIncludeFile(Properties prop, String filenames) {
		String[] files = filenames.split(",");
		File mainSqlFile = new File(sqlFile);
		String path = mainSqlFile.getParent();
		// getParent returns null for a bare file name, so the path falls back to empty.
		if (path == null) {
			path = "";
		}

		for (int i = 0; i < files.length; i++) {
			if (!files[i].startsWith("/")) {
				files[i] = path + "/" + files[i];
			}
			loadProperties(prop, files[i]);
			FileReloadMonitor.getInstance().addReloadListener(files[i], this);
		}
	}

	/**
	 * Fresh maps are built on every call, so keys deleted from the files vanish after a reload.
	 * Includes must be merged before dialects are read, and dialects must exist before
	 * composeSQLMap resolves .autopage entries.
	 */
	public synchronized void init() {
		sqlMap = new HashMap<String, SQLStatement>();
		dialectMap = new HashMap<String, SQLDialect>();
		Properties prop = new Properties();
		loadProperties(prop, sqlFile);
		// Read once after the main file is loaded; includes are not searched for further includes.
		String includeFile = prop.getProperty("sql.include");
		if (includeFile != null) {
			loadIncludeFile(prop, includeFile);
		}
		loadDialect(prop);
		composeSQLMap(prop);
	}

	/**
	 * Each dialect.NAME=className entry creates className through its no-arg constructor and
	 * stores it under NAME, for example dialect.x stored under "x". A failed instantiation is
	 * logged and the scan goes on, but an empty NAME ends the scan.
	 */
	private void loadDialect(Properties prop) {
		Enumeration keyEnum = prop.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			if (key.startsWith(DIALECT_PREFIX)) {
				String className = prop.getProperty(key);
				if (className == null) {
					logger.error("no config for dialect :" + key);
					return;
				}

				String dialectKey = key.substring(DIALECT_PREFIX.length());
				if (dialectKey == null || dialectKey.length() == 0) {
					logger.error("dialect key error:" + key);
					return;
				}

				try {
					SQLDialect sqlDialect = (SQLDialect) Class
							.forName(className).newInstance();
					dialectMap.put(dialectKey, sqlDialect);
					logger.debug("load dialect for " + dialectKey + " class="
							+ className);
				} catch (Exception e) {
					logger.error("create dialect error:", e);
				}

			}
		}
	}

	/**
	 * Every key that neither starts with dialect. nor ends with .autopage becomes a statement.
	 * Properties enumerates keys in no fixed order, so this step must not depend on key order.
	 */
	private void composeSQLMap(Properties prop) {
		Enumeration keyEnum = prop.keys();
		while (keyEnum.hasMoreElements()) {
			String key = (String) keyEnum.nextElement();
			if (key.startsWith(DIALECT_PREFIX)
					|| key.endsWith(AUTO_PAGE_SUFFIX)) { // 跳过方言和分页的配置
				continue;
			}

			String text = prop.getProperty(key);
			SQLStatement sqlStat = new SQLStatement(text, paramOpenToken,
					paramCloseToken);
			// The optional companion key NAME.autokey is stored on the statement unchanged.
			String autoKey = prop.getProperty(key + ".autokey");
			if (autoKey != null) {
				sqlStat.setAutoKey(autoKey);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("load sql " + key + ":" + sqlStat);
			}
			sqlMap.put(key, sqlStat);
			tryLoadPageSQL(prop, key);
		}
	}

	/**
	 * Returns null for an unknown key.
	 */
	public synchronized SQLStatement getSQLStatement(String key) {
		return sqlMap.get(key);
	}

	/**
	 * For NAME.autopage=D, looks up dialect D (value trimmed) and asks it to rewrite NAME's text.
	 * The result is parsed with the same tokens and stored under NAME.autopage, and the first-page
	 * rewrite is stored under NAME.autopage.first. A null result skips that variant, and a null
	 * paging text also skips the first-page one.
	 */
	private void tryLoadPageSQL(Properties prop, String sqlKey) {
		String autopageKey = sqlKey + AUTO_PAGE_SUFFIX;
		String dialectValue = prop.getProperty(autopageKey);
		if (dialectValue == null) {
			return;
		}

		dialectValue = dialectValue.trim();
		SQLDialect sqlDialect = dialectMap.get(dialectValue);
		if (sqlDialect == null) {
			logger.error("can't find page dialect:" + dialectValue + " for "
					+ autopageKey);
			return;
		}

		String sqlText = prop.getProperty(sqlKey);
		String pageSqlText = sqlDialect.getPageSQLText(sqlText);
		if (pageSqlText == null) {
			return;
		}

		SQLStatement sqlStat = new SQLStatement(pageSqlText, paramOpenToken,
				paramCloseToken);
		logger.info("load sql " + autopageKey + ":" + sqlStat);
		sqlMap.put(autopageKey, sqlStat);

		pageSqlText = sqlDialect.getFirstPageSQLText(sqlText);
		if (pageSqlText == null) {
			return;
		}

		sqlStat = new SQLStatement(pageSqlText, paramOpenToken,
				paramCloseToken);
		String firstPageKey = autopageKey + AUTO_FIRST_PAGE_SUFFIX;
		logger.info("load sql " + firstPageKey + ":" + sqlStat);
		sqlMap.put(firstPageKey, sqlStat);
	}

	@Override
	public void reload(String key) {
		logger.info("sql manager reload sql file");
		init();
	}

}
