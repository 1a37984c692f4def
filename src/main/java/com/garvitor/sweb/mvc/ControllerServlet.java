/*
 * Front controller that maps each GET or POST request URI onto an action object and one of its
 * no-argument methods, then turns the returned string into a forward, redirect or Tiles render.
 * init reads the init parameters once, publishes the action and view roots into the servlet
 * context, loads the per-action property file and the validator configuration, and registers both
 * with the file reload monitor; reload later replaces the property set. For each request, process
 * strips the context and action roots, derives the action and method names from the path, and gets
 * the action by direct construction or from the Spring context. It then injects configured
 * properties and runs validation, calling the method only when validation yields no view.
 */
package com.garvitor.sweb.mvc;

import com.garvitor.sweb.tag.ValidatorMsgTag;
import com.garvitor.sweb.util.FileReloadMonitor;
import com.garvitor.sweb.util.PropUtil;
import com.garvitor.sweb.util.ReloadListener;
import com.garvitor.sweb.validation.ValidateResult;
import com.garvitor.sweb.validation.ValidatorManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tiles.Attribute;
import org.apache.tiles.AttributeContext;
import org.apache.tiles.TilesContainer;
import org.apache.tiles.servlet.context.ServletUtil;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ControllerServlet extends HttpServlet implements ReloadListener {

	//当前支持的ActionFactory，一个是直接创建，一个是从spring中取
	private static final String[] ACTION_FACTORY = { "new", "spring" };
	/**
	 * Indexes into ACTION_FACTORY; findActionFactory returns one of these and getActionInstance
	 * switches on them.
	 */
	private static final int ACTION_FACTORY_NEW = 0;
	private static final int ACTION_FACTORY_SPRING = 1;

	/**
	 * View-name prefixes checked by process: a result starting with redirect: becomes a client
	 * redirect, tiles: a Tiles render, and anything else a server forward.
	 */
	private static final String REDIRECT_PREFIX = "redirect:";
	private static final String TILES_PREFIX = "tiles:";

	private static final Log logger = LogFactory.getLog(ControllerServlet.class);

	//初始化参数，在web.xml中设置
	private int actionFactory;
	private String actionBasePackage;

	private String reqCharset;
	private String respCharset;
	private String errorPage;

	//路径相关初始化参数，相对于servlet的根目录
	//在jsp中应正确使用${sweb.actionRoot}和${sweb.viewRoot}，
	//这两个变量会在启动servlet时加入servletContext中
	private String actionRoot;
	private String viewRoot;

	private ServletConfig servletConfig;
	private ServletContext servletContext;

	//在使用spring做为actionFactory时会用到
	private WebApplicationContext springContext;

	//action参数，从actionConfig文件中读取，以"action名.属性名"为键，
	//会设置到action相应的成员变量中
	private Properties actionConfig;

	//格式检查
	private ValidatorManager validatorManager;

	//在servletContext在这两个参数，给jsp使用
	public static final String ATTR_ACTION_ROOT = "sweb.actionRoot";
	public static final String ATTR_VIEW_ROOT = "sweb.viewRoot";

	/**
	 * Case-insensitive lookup of the actionFactory parameter; a null or unknown name falls back to
	 * direct construction, e.g. "Spring" gives 1 and "guice" gives 0.
	 */
	private int findActionFactory(String name) {
		for (int i=0; i<ACTION_FACTORY.length; i++) {
			if (ACTION_FACTORY[i].equalsIgnoreCase(name)) return i;
		}

		return ACTION_FACTORY_NEW;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);

		this.servletConfig = config;

		servletContext = config.getServletContext();

		String actionFactoryName = config.getInitParameter("actionFactory");
		actionFactory = findActionFactory(actionFactoryName);

		actionBasePackage = config.getInitParameter("actionBasePackage");
		// An empty package makes getActionClassName use the derived class name without a package
		// prefix.
		if (actionBasePackage==null) actionBasePackage = "";

		// Can be null when no Spring root context exists; getActionFromSpring then returns null
		// and the spring factory falls back to construction.
		springContext = WebApplicationContextUtils.getWebApplicationContext(servletContext);

		reqCharset = config.getInitParameter("reqCharset");
		respCharset = config.getInitParameter("respCharset");
		errorPage = config.getInitParameter("errorPage");

		actionRoot = config.getInitParameter("actionRoot");
		if (actionRoot==null) {
			actionRoot = "";
		}
		// A root of "/" is reduced to empty so that joining it with paths that begin with '/'
		// gives no double slash.
		if (actionRoot.equals("/")) actionRoot = "";
		servletContext.setAttribute(ATTR_ACTION_ROOT, actionRoot);

		viewRoot = config.getInitParameter("viewRoot");
		if (viewRoot==null) {
			viewRoot = "";
		}
		if (viewRoot.equals("/")) viewRoot = "";
		servletContext.setAttribute(ATTR_VIEW_ROOT, viewRoot);

		String actionConfigFile = config.getInitParameter("actionConfig");
		if (actionConfigFile!=null) {
			// Both config locations are resolved against the real file-system path of the web
			// root, so they must be given relative to it.
			actionConfigFile = servletContext.getRealPath("/") + actionConfigFile;
			// The same absolute path is then registered with the reload monitor, with this servlet
			// as listener, so reload can re-read it.
			loadActionConfig(actionConfigFile);

			//把文件加入文件监视器中
			FileReloadMonitor.getInstance().addReloadListener(actionConfigFile, this);
		}

		String validatorConfigDir = config.getInitParameter("validatorConfigDir");
		if (validatorConfigDir!=null) {
			validatorConfigDir = servletContext.getRealPath("/") + validatorConfigDir;
			// Created only when the directory parameter is set; doValidation skips validation
			// while this is null. The manager itself is the listener registered for the directory.
			validatorManager = new ValidatorManager();
			validatorManager.setConfDir(validatorConfigDir);
			validatorManager.loadConf();
			FileReloadMonitor.getInstance().addReloadListener(validatorConfigDir, validatorManager);
		}
	}

	private void loadActionConfig(String filename) {
		logger.info("load action config from file:" + filename);
		// Replaces the whole property set in one assignment, so a reload swaps it rather than
		// merging, and setActionProperties reads whichever set is current.
		actionConfig = PropUtil.loadChineseProperties(filename);
	}

	/**
	 * GET and POST are handled identically.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		process(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		process(req, resp);
	}

	private void process(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		//设置请求和响应的字符集
		if (reqCharset!=null && reqCharset.length()>0) {
			// The request encoding has to be set before any parameter is read, which is why it
			// comes first; a missing or empty parameter leaves the container default.
			req.setCharacterEncoding(reqCharset);
		}
		if (respCharset!=null && respCharset.length()>0) {
			resp.setCharacterEncoding(respCharset);
		}

		String path = req.getRequestURI();
		String contextRoot = req.getContextPath();
		// Cuts the context path and action root by length, so the URI must start with both; e.g.
		// /app/act/user/list.do with context /app and actionRoot /act leaves /user/list.do.
		path = path.substring(contextRoot.length()+actionRoot.length());
		// Paths ending in .jsp skip the action machinery and are forwarded under viewRoot.
		if (path.endsWith(".jsp")) {
			//jsp页面直接用RequestDispatcher来显示
			getServletContext().getRequestDispatcher(viewRoot + path).forward(req,resp);
			return;
		}
		// For /user/list.do the action name is userAction and the method name list; a path with no
		// directory part gives null and a 404.
		String actionName = getActionName(path);

		if (actionName==null) {
			logger.warn("can't find action for path:" + path);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		String methodName = getMethodName(path);
		if (methodName==null) {
			logger.warn("can't find method for path:" + path);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Null when the class or bean is missing or does not extend BaseAction; the cause is
		// logged there.
		BaseAction action = getActionInstance(actionName);
		if (action==null) {
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// Spring context, configured properties and request context are all set before
		// doValidation, which reads action.getParamMap().
		action.setSpringContext(springContext);

		setActionProperties(action, actionName);
		action.setContext(req, resp);

		// A non-null view from validation short-circuits: the action method is not called.
		String viewName = doValidation(req, actionName, methodName, action);
		if (viewName==null) {
			viewName = executeAction(action, methodName);
		}
		logger.debug("viewName=" + viewName);

		// A null view means the method failed or returned null; it goes to the error page if one
		// is configured, otherwise nothing is written and any status set in executeAction stands.
		if (viewName==null) {
			if (errorPage!=null && errorPage.length()>0) {
				getServletContext().getRequestDispatcher(viewRoot + errorPage).forward(req,resp);
			}
		} else if (viewName.startsWith(REDIRECT_PREFIX)) {
			logger.debug("going redirect viewName=" + viewName);
			// Redirect targets get the context path prepended because the browser resolves them;
			// forwards below pass an empty context root since the dispatcher path is already
			// context-relative.
			String target = composeTarget(path,
				viewName.substring(REDIRECT_PREFIX.length()), contextRoot);

			resp.sendRedirect(target);
		} else if (viewName.startsWith(TILES_PREFIX)) {
			logger.debug("going tile viewName=" + viewName);
			processTilesView(path, viewName, req, resp);
		} else {
			logger.debug("going forwarding viewName=" + viewName);
			String forwardName = composeTarget(path, viewName, "");
			// An empty view name composes to an empty target, and nothing is forwarded.
			if (forwardName!=null && forwardName.length()>0) {
				getServletContext().getRequestDispatcher(forwardName).forward(req,resp);
			}
		}
	}

	/**
	 * A leading '$' returns the rest verbatim; otherwise .jsp targets go under viewRoot and others
	 * under actionRoot, those starting with '/' from that root and the rest beside the current
	 * path. E.g. path /user/list.do, target edit.jsp, viewRoot /v and no context root give
	 * /v/user/edit.jsp.
	 */
	private String composeTarget(String path, String target, String contextRoot) {
		if (target==null || target.length()==0) return "";
		if (target.charAt(0)=='$') {
			return target.substring(1);
		} else {
			String pathRoot;
			if (target.endsWith(".jsp")) {
				pathRoot = viewRoot;
			} else {
				pathRoot = actionRoot;
			}
			if (target.charAt(0)=='/') {
				//以/开头表示，基于当前action的根目录下
				target = contextRoot + pathRoot + target;
			} else {
				//否则表示，基于当前action的路径下
				int pos = path.lastIndexOf('/');
				// pos+1 keeps the trailing slash of the current directory; a path without a slash
				// gives pos -1 and an empty prefix.
				target = contextRoot + pathRoot + path.substring(0,pos+1) + target;
			}

			return target;
		}
	}

	/**
	 * Takes the text between an optional leading slash and the last slash, turns slashes into dots
	 * and appends Action, e.g. /admin/user/save.do gives admin.userAction. pos<=0 rejects paths
	 * whose only slash is the first character, such as /save.do.
	 */
	private String getActionName(String path) {
		int pos = path.lastIndexOf('/');
		if (pos<=0) return null;

		int startPos = 0;
		if (path.charAt(0)=='/') startPos=1;

		String name = path.substring(startPos, pos);

		if (name==null || name.length()==0) return null;

		name = name.replace('/','.');

		name = name + "Action";

		if (logger.isDebugEnabled()) {
			logger.debug("find action:" + name + " for path:" + path);
		}

		return name;
	}

	/**
	 * Upper-cases the first letter after the last dot and prefixes actionBasePackage, e.g.
	 * admin.userAction with base com.x becomes com.x.admin.UserAction.
	 */
	private String getActionClassName(String name) {
		int pos = name.lastIndexOf('.');
		//因为我们取的是action类名，所以是最后的包和类名部分的首字母必须是大写的
		if (pos>0) pos++;
		else pos=0;

		char c = name.charAt(pos);
		if (Character.isLowerCase(c)) {
			name = name.substring(0,pos)
				+ name.substring(pos,pos+1).toUpperCase()
				+ name.substring(pos+1);
		}
		if (actionBasePackage!=null && actionBasePackage.length()>0) {
			name = actionBasePackage + "." + name;
		}

		return name;
	}

	/**
	 * Takes the last path segment cut at the first '.' and then at the first ';', so
	 * list.do;jsessionid=... and list;jsessionid=... both give list. A path ending in '/' gives an
	 * empty name, which then fails the method lookup.
	 */
	private String getMethodName(String path) {
		int pos = path.lastIndexOf('/');
		if (pos<0) return null;

		String name = path.substring(pos+1);

		//去掉下面两个部分，可能匹配到jsessionid的参数上去了，比如
		//:
		//loadInfo.to?aa=bb;jsessionid=xxxxxxx
		//第一个是处理成loadInfo.to这样格式的
		//第二个是处理成loadInfo.to;jsessionid=xxxxx这种方式的直接参数
		pos = name.indexOf('.');
		if (pos>=0) name = name.substring(0,pos);

		pos = name.indexOf(";");
		if (pos>=0) name = name.substring(0,pos);
		return name;
	}

	/**
	 * With the spring factory the bean named by the action name, e.g. userAction, is tried first,
	 * and construction by class name is the fallback.
	 */
	private BaseAction getActionInstance(String actionName) {
		switch (actionFactory) {
			case ACTION_FACTORY_NEW:
				return createAction(actionName);
			case ACTION_FACTORY_SPRING:
				BaseAction action = getActionFromSpring(actionName);
				if (action==null) return createAction(actionName);
				return action;
			default:
				logger.error("actionFactory error:" + actionFactory);
				return null;
		}
	}

	private BaseAction createAction(String actionName) {
		try {
			// A new instance per request through the public no-arg constructor; any exception,
			// including a missing class, is logged and yields null.
			Object obj = Class.forName(getActionClassName(actionName)).newInstance();
			if (obj instanceof BaseAction) return (BaseAction)obj;
			logger.error("action instance doesn't extends BaseAction:" + actionName);
			return null;
		} catch (Exception e) {
			logger.error("create action error,name=" + actionName, e);
			return null;
		}
	}

	private BaseAction getActionFromSpring(String actionName) {
		if (springContext==null) return null;

		try {
			// Only a missing bean definition is caught here; other exceptions from getBean
			// propagate out of process.
			Object obj = springContext.getBean(actionName);
			if (obj instanceof BaseAction) return (BaseAction)obj;
			logger.error("action instance doesn't extends BaseAction:" + actionName);
			return null;
		} catch (NoSuchBeanDefinitionException e) {
			logger.debug("no bean in spring:" + actionName);
			return null;
		}
	}

	private String executeAction(BaseAction action, String methodName) {
		try {
			// Finds only public no-parameter methods, inherited ones included; the result is cast
			// to String, so a non-String return ends in the catch-all and gives null, while a void
			// method gives null directly.
			Method method = action.getClass().getMethod(methodName,(Class[])null);
			Object result = method.invoke(action,(Object[])null);
			return (String)result;
		} catch (SecurityException e) {
			logger.error("execute Action: get method error", e);
		} catch (NoSuchMethodException e) {
			logger.error("execute Action: get method error", e);
		} catch (Throwable t) {
			// Exceptions thrown inside the invoked method arrive here wrapped in
			// InvocationTargetException; with no error page the status becomes 500 so the empty
			// response is not taken as a success.
			logger.error("execute Action: call method " + methodName + " error:", t);
			//没有出错页面时不能当作成功返回
			if (errorPage==null || errorPage.length()==0) action.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		return null;
	}

	/**
	 * Scans every config entry for keys of the form actionName.prop, matched case-insensitively,
	 * and sets prop through BeanUtils, which converts the string. A value spring:name is replaced
	 * by that bean and ${key} by the raw value of another key, which is not resolved further;
	 * values resolving to null are skipped.
	 */
	private void setActionProperties(BaseAction action, String actionName){
		if (actionConfig==null) return;

		Set<Map.Entry<Object, Object>> entrySet = actionConfig.entrySet();
		if (entrySet==null) return;

		Iterator<Map.Entry<Object, Object>> iter = entrySet.iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, Object> entry = iter.next();
			String key = (String)(entry.getKey());
			String value = (String)entry.getValue();
			String propName = getPropName(key, actionName);
			if (propName==null) continue;

			Object propValue = value;
			if (value.startsWith("spring:")) {
				try {
					// substring(7) drops the seven characters of spring:; any failure, including a
					// null Spring context, logs a warning and skips the property.
					propValue = springContext.getBean(value.substring(7));
				} catch (Throwable t) {
					logger.warn("set action property error:"+key+"="+value, t);
					propValue = null;
				}
			} else if (value.startsWith("${")) {
				// Without a closing brace everything after ${ is the key, e.g. ${db.url gives
				// db.url.
				int pos = value.lastIndexOf('}');
				if (pos<0) propValue = actionConfig.get(value.substring(2));
				else propValue = actionConfig.get(value.substring(2, pos));
			}

			if (propValue==null) continue;

			try {
				BeanUtils.setProperty(action, propName, propValue);
			} catch (Exception e) {
				logger.error("set action property error:", e);
			}
		}

	}

	/**
	 * Splits at the last dot, so userAction.pageSize yields pageSize for userAction, and
	 * admin.userAction.pageSize matches admin.userAction.
	 */
	private String getPropName(String key, String actionName) {
		int pos = key.lastIndexOf('.');
		if (pos<0) return null; //没有.则表示不是actionName设置

		if (key.substring(0,pos).equalsIgnoreCase(actionName)) {
			return key.substring(pos+1);
		} else {
			return null;
		}
	}

	/**
	 * Returns null when validation is off or passes; on failure it stores the messages, and the
	 * parameter map under the result's variable name, as request attributes and returns the
	 * result's forward view.
	 */
	private String doValidation(HttpServletRequest req, String actionName, String methodName, BaseAction action) {
		if (validatorManager==null) return null;

		ValidateResult result = validatorManager.validate(actionName, methodName, action.getParamMap());
		if (result==null) return null;

		req.setAttribute(ValidatorMsgTag.VALIDATOR_MSG, result.getMsgList());
		req.setAttribute(result.getVar(), action.getParamMap());
		return result.getForward();
	}

	/**
	 * viewName has the form tiles:definition followed by optional :attr=target parts; each target
	 * is resolved by composeTarget and put into the current attribute context as a template before
	 * the definition renders. E.g. tiles:main:body=list.jsp renders main with body set to list.jsp
	 * beside the current path under viewRoot.
	 */
	private void processTilesView(String path, String viewName,
		HttpServletRequest req, HttpServletResponse resp)
	{
		String s[]=viewName.split(":");
		if (s.length<2) {
			logger.error("can't find tiles view:" + viewName);
			resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String defName = s[1];

		TilesContainer container = ServletUtil.getContainer(getServletContext(), null);
		AttributeContext attrCtx = container.getAttributeContext(req, resp);

		// Starts at 2 to skip the tiles prefix and the definition name; parts without '=' are
		// logged and skipped.
		for (int i=2; i<s.length; i++) {
			int pos = s[i].indexOf('=');
			if (pos<0) {
				logger.error("tiles attribute format error:" + s[i]);
				continue;
			}
			String attrName = s[i].substring(0,pos);
			String jspName = s[i].substring(pos+1);
			String forwardName = composeTarget(path, jspName, "");

			Attribute attr = new Attribute();
			attr.setRenderer("template");
			attr.setValue(forwardName);
			attrCtx.putAttribute(attrName, attr);
		}

		container.render(defName, new Object[]{req, resp});
	}

	public String getActionBasePackage() {
		return actionBasePackage;
	}

	public int getActionFactory() {
		return actionFactory;
	}

	public String getActionRoot() {
		return actionRoot;
	}

	public String getErrorPage() {
		return errorPage;
	}

	public String getReqCharset() {
		return reqCharset;
	}

	public String getViewRoot() {
		return viewRoot;
	}

	/**
	 * Called by the reload monitor for the action config file; it re-reads the init parameter and
	 * reloads the whole property set, using the key only for logging.
	 */
	@Override
	public void reload(String key) {
		logger.info("simple web reload aciton config :"+ key);
		String actionConfigFile = servletConfig.getInitParameter("actionConfig");
		if (actionConfigFile!=null) {
			loadActionConfig(servletContext.getRealPath("/") + actionConfigFile);
		}
	}

}
