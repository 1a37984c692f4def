/*
 * Drives ControllerServlet through init and service with Spring mock servlet objects over the
 * classpath:web test site, checking where each request is forwarded or redirected and what the
 * sample UserAction stores in the request or session. setUp builds a GeneralDAO over an H2 table
 * of five users and registers it, a helper bean and a Spring-made UserAction in a root web
 * application context, so the new and spring action factories can be compared. call keeps the last
 * request and response in fields, which the assertions and listIds read afterwards.
 */
package com.garvitor.sweb.mvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garvitor.sweb.dao.GeneralDAO;
import com.garvitor.sweb.dao.GeneralDAOTest;
import com.garvitor.sweb.dao.SQLManager;
import com.garvitor.sweb.mvc.sample.User;
import com.garvitor.sweb.mvc.sample.UserAction;
import com.garvitor.sweb.tag.PageInfo;
import com.garvitor.sweb.tag.PageTag;
import com.garvitor.sweb.tag.ValidatorMsgTag;
import com.garvitor.sweb.validation.ValidateMsg;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.tiles.servlet.context.ServletUtil;
import org.apache.tiles.web.startup.simple.SimpleTilesListener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;

/**
 * ControllerServlet as a container calls it: init(config), then service(request, response)
 */
public class ControllerServletTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private MockServletContext context;
	private GeneralDAO dao;
	private MockHttpServletRequest request;
	private MockHttpServletResponse response;

	@Before
	public void setUp() throws Exception {
		// Real paths resolve under the classpath web folder, so user.sql, action.properties and
		// the validator directory come from test resources.
		context = new MockServletContext("classpath:web");
		SQLManager sqlManager = new SQLManager();
		sqlManager.setSqlFile(context.getRealPath("/WEB-INF/user.sql"));
		// init runs after setSqlFile so the file name is already set when the SQL is loaded.
		sqlManager.init();
		dao = new GeneralDAO();
		dao.setSqlManager(sqlManager);
		// Dropping the table first keeps create table from failing if this database already holds
		// it, so each setUp starts with the same five rows.
		dao.setDataSource(GeneralDAOTest.h2("web", "MySQL", "drop table if exists t_user",
				"create table t_user(id int primary key, name varchar(20))",
				"insert into t_user values(1,'tom'),(2,'jerry'),(3,'spike'),(4,'tyke'),(5,'butch')"));

		StaticWebApplicationContext spring = new StaticWebApplicationContext();
		spring.setServletContext(context);
		// Registered as baseDao; the tests expect this same instance in every action, whichever
		// factory made it.
		spring.getBeanFactory().registerSingleton("baseDao", dao);
		// A StringBuilder registered as helper, whose text actionConfigSetsProperties reads back
		// through toString.
		spring.getBeanFactory().registerSingleton("helper", new StringBuilder("helper bean"));
		// Prototype under admin.userAction with title set to spring, which the spring factory
		// serves for /admin/user paths.
		spring.registerPrototype("admin.userAction", UserAction.class,
				new MutablePropertyValues().add("title", "spring"));
		spring.refresh();
		// Publishing the context under the root attribute is what lets the servlet look these
		// beans up.
		context.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
	}

	/**
	 * Only the action factory varies between tests; the view root, error page, charset, action
	 * config and validator directory stay fixed.
	 */
	private ControllerServlet servlet(String factory) throws Exception {
		MockServletConfig config = new MockServletConfig(context);
		config.addInitParameter("actionFactory", factory);
		config.addInitParameter("actionBasePackage", "com.garvitor.sweb.mvc.sample");
		config.addInitParameter("viewRoot", "/WEB-INF/jsp");
		config.addInitParameter("errorPage", "/error.jsp");
		config.addInitParameter("reqCharset", "UTF-8");
		config.addInitParameter("actionConfig", "/WEB-INF/action.properties");
		config.addInitParameter("validatorConfigDir", "/WEB-INF/validator");
		ControllerServlet servlet = new ControllerServlet();
		servlet.init(config);
		return servlet;
	}

	/**
	 * The URI is prefixed with the /app context path; params are name and value pairs, so an odd
	 * count throws ArrayIndexOutOfBoundsException.
	 */
	private MockHttpServletRequest request(String method, String uri, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest(context, method, "/app" + uri);
		req.setContextPath("/app");
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		return req;
	}

	/**
	 * A fresh response per call, and both kept in fields so later assertions read the latest
	 * exchange.
	 */
	private void call(ControllerServlet servlet, MockHttpServletRequest req) throws Exception {
		request = req;
		response = new MockHttpServletResponse();
		servlet.service(req, response);
	}

	@Test
	public void dispatchesToViews() throws Exception {
		// Covers each kind of return value: a relative view gets view root and action path, a
		// leading slash only the view root, redirect: resolves against /app/user, redirect:$ keeps
		// the absolute URL, null and unknown methods go to the error page, and an unknown action
		// or a path with no action segment gives 404.
		ControllerServlet servlet = servlet("new");
		call(servlet, request("GET", "/user/show.do"));
		assertEquals("/WEB-INF/jsp/user/show.jsp", response.getForwardedUrl());
		call(servlet, request("GET", "/user/done.do"));
		assertEquals("/WEB-INF/jsp/done.jsp", response.getForwardedUrl());
		call(servlet, request("GET", "/user/back.do"));
		assertEquals("/app/user/show.do", response.getRedirectedUrl());
		call(servlet, request("GET", "/user/away.do"));
		assertEquals("http://localhost/away", response.getRedirectedUrl());
		call(servlet, request("GET", "/user/fail.do"));
		assertEquals("/WEB-INF/jsp/error.jsp", response.getForwardedUrl());
		call(servlet, request("GET", "/user/missing.do"));
		assertEquals("/WEB-INF/jsp/error.jsp", response.getForwardedUrl());
		call(servlet, request("GET", "/nobody/show.do"));
		assertEquals(404, response.getStatus());
		call(servlet, request("GET", "/show.do"));
		assertEquals(404, response.getStatus());
	}

	@Test
	public void actionFactoriesAndBaseDao() throws Exception {
		// With the spring factory /admin/user uses the admin.userAction bean and its title, while
		// /user/show.do still gets the default title new; both actions and the new factory's
		// action receive the same DAO.
		ControllerServlet servlet = servlet("spring");
		call(servlet, request("GET", "/admin/user/show.do"));
		assertEquals("spring", request.getAttribute("title"));
		assertSame(dao, request.getAttribute("dao"));
		call(servlet, request("GET", "/user/show.do"));
		assertEquals("new", request.getAttribute("title"));
		assertSame(dao, request.getAttribute("dao"));

		call(servlet("new"), request("GET", "/user/show.do"));
		assertEquals("new", request.getAttribute("title"));
		assertSame(dao, request.getAttribute("dao"));
	}

	@Test
	public void actionConfigSetsProperties() throws Exception {
		// action.properties gives the user action pageSize 2, label sweb and the helper bean, but
		// no label for the admin action.
		call(servlet("new"), request("GET", "/user/show.do"));
		assertEquals(2, request.getAttribute("pageSize"));
		assertEquals("sweb", request.getAttribute("label"));
		assertEquals("helper bean", request.getAttribute("helper").toString());
		call(servlet("new"), request("GET", "/admin/user/show.do"));
		assertNull(request.getAttribute("label"));
	}

	@Test
	public void requestDataIntoModel() throws Exception {
		// name and age fill the User model with age converted to int, tag becomes a one-item
		// string array, and ids carries two values that come back as an int array in the session.
		MockHttpServletRequest req = request("POST", "/user/data.do", "name", "tom", "age", "20", "tag", "a");
		req.addParameter("ids", "3", "4");
		call(servlet("new"), req);
		User user = (User) request.getAttribute("user");
		assertEquals("tom", user.getName());
		assertEquals(20, user.getAge());
		assertArrayEquals(new String[] { "a" }, (String[]) request.getAttribute("tags"));
		assertArrayEquals(new int[] { 3, 4 }, (int[]) request.getSession().getAttribute("ids"));
	}

	/**
	 * Two-part body with boundary XyZ: a UTF-8 text field note and a file part whose filename
	 * includes a Windows path, which the parsed upload reduces to a.txt.
	 */
	private MockHttpServletRequest multipart(String fileContent) {
		MockHttpServletRequest req = request("POST", "/user/upload.do");
		req.setContentType("multipart/form-data; boundary=XyZ");
		req.setContent(("--XyZ\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\n说明\r\n"
				+ "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n" + fileContent + "\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
		return req;
	}

	@Test
	public void multipartUpload() throws Exception {
		ControllerServlet servlet = servlet("new");
		// The ten-byte content is counted as size 10, moved into the temporary folder and read
		// back, then the upload is deleted.
		call(servlet, multipart("0123456789"));
		assertEquals("说明", request.getAttribute("note"));
		List<UploadFile> files = (List<UploadFile>) request.getAttribute("files");
		assertEquals(1, files.size());
		assertEquals("a.txt", files.get(0).getFileName());
		assertEquals(10, files.get(0).getFileSize());
		File target = new File(folder.getRoot(), "a.txt");
		files.get(0).moveTo(target);
		assertEquals("0123456789", new String(Files.readAllBytes(target.toPath())));
		files.get(0).delete();

		// fileMaxSize=20 in the action config
		call(servlet, multipart("a file longer than twenty bytes"));
		// The 31-byte content is over that limit, so no file list reaches the request.
		assertNull(request.getAttribute("files"));
	}

	@Test
	public void validationForwardsWithMessages() throws Exception {
		ControllerServlet servlet = servlet("new");
		// An empty name, an odd age and a malformed email break three rules and forward back to
		// form.jsp; each message is keyed by method and field, read as its text when set and its
		// bundle key otherwise, and the raw input stays in the request as input.
		call(servlet, request("POST", "/user/save.do", "name", "", "age", "3", "email", "bad"));
		assertEquals("/WEB-INF/jsp/user/form.jsp", response.getForwardedUrl());
		Map<String, String> msgs = new HashMap<String, String>();
		for (ValidateMsg msg : (List<ValidateMsg>) request.getAttribute(ValidatorMsgTag.VALIDATOR_MSG)) {
			msgs.put(msg.getFieldKey(), msg.getMsg() == null ? msg.getMsgKey() : msg.getMsg());
		}
		assertEquals(3, msgs.size());
		assertEquals("error.require", msgs.get("save_name"));
		assertEquals("error.even", msgs.get("save_age"));
		assertEquals("信箱地址格式有误", msgs.get("save_email"));
		assertEquals("bad", ((Map) request.getAttribute("input")).get("email"));

		// Valid input passes validation and the action redirects to list.do.
		call(servlet, request("POST", "/user/save.do", "name", "tom", "age", "4", "email", "tom@a.com"));
		assertEquals("/app/user/list.do", response.getRedirectedUrl());

		// A taken name passes the configured rules but the action adds its own message with a
		// literal label and text, forwarding to the form the same way.
		call(servlet, request("POST", "/user/save.do", "name", "taken"));
		assertEquals("/WEB-INF/jsp/user/form.jsp", response.getForwardedUrl());
		ValidateMsg msg = ((List<ValidateMsg>) request.getAttribute(ValidatorMsgTag.VALIDATOR_MSG)).get(0);
		assertEquals("姓名", msg.getLabel());
		assertEquals("已被使用", msg.getMsg());
	}

	@Test
	public void tilesViewRendersDefinition() throws Exception {
		// Starts Tiles on the mock context so the tiles: view can find the main definition.
		new SimpleTilesListener().contextInitialized(new ServletContextEvent(context));
		// the layout's dispatcher prints the body attribute that the layout would insert
		MockHttpServletRequest req = new MockHttpServletRequest(context, "GET", "/app/user/tiles.do") {
			@Override
			public RequestDispatcher getRequestDispatcher(final String path) {
				return new RequestDispatcher() {
					public void forward(ServletRequest rq, ServletResponse rs) throws IOException {
						include(rq, rs);
					}

					public void include(ServletRequest rq, ServletResponse rs) throws IOException {
						Object body = ServletUtil.getContainer(context).getAttributeContext(rq, rs)
								.getAttribute("body").getValue();
						rs.getWriter().print(path + " body=" + body);
					}
				};
			}
		};
		req.setContextPath("/app");
		call(servlet("new"), req);
		// tiles:main:body=list.jsp renders definition main through layout.jsp, with body resolved
		// under the view root and the action's path.
		assertEquals("/WEB-INF/jsp/layout.jsp body=/WEB-INF/jsp/user/list.jsp", response.getContentAsString());
	}

	/**
	 * Reads the id of each row that the last list call stored.
	 */
	private List<Object> listIds() {
		List<Object> ids = new ArrayList<Object>();
		for (Object row : (List) request.getAttribute("list")) {
			ids.add(((Map) row).get("id"));
		}
		return ids;
	}

	@Test
	public void pagedList() throws Exception {
		// Two rows per page and five names matching % give ids 3 and 4 on page 2, and name is kept
		// as the pager's query condition.
		ControllerServlet servlet = servlet("spring");
		call(servlet, request("GET", "/user/list.do", "pageNum", "2", "name", "%"));
		assertEquals("[3, 4]", listIds().toString());
		PageInfo info = (PageInfo) request.getAttribute(PageTag.PAGE);
		assertEquals(2, info.getPageNum());
		assertEquals(2, info.getPageSize());
		assertEquals(5, info.getTotalRow());
		assertArrayEquals(new String[] { "name" }, info.getQueryCondition());

		// Only jerry and tyke contain y, so page 3 is empty while the total is 2.
		call(servlet, request("GET", "/user/list.do", "pageNum", "3", "name", "%y%"));
		assertEquals("[]", listIds().toString());
		assertEquals(2, ((PageInfo) request.getAttribute(PageTag.PAGE)).getTotalRow());
		// page 1 takes user.list.autopage.first, written in reverse order
		call(servlet, request("GET", "/user/list.do"));
		assertEquals("[5, 4]", listIds().toString());
	}
}
