package com.garvitor.sweb.tag;

import com.garvitor.sweb.validation.ValidateMsg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocaleSupport;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * the ValidationMsgTag to output error message for validation
 * <P>
 * Attribute loopmode: 
 * 		true(default): the tag is a iteration tag, var stored one message-string at a time.
 * 		false: the tag store many items in pageContext, the item name in pageContext is "var_fieldkey"
 * <p>
 * Example: 
 * for loopmode=false:
 * messages:<sweb:validator var="msg" loopmode="false"/>
 * errmsg of id:${msg_id }<br>errmsg of address:${msg_address }
 */
public class ValidatorMsgTag extends TagSupport
{
	public final static String VALIDATOR_MSG=ValidatorMsgTag.class.getName();
	
	private String var;
	private boolean loopmode=true;
	private List<String> msgList;
	private Iterator<String> msgIter;
	
	public int doStartTag() throws JspException
	{
		// Expects a list of ValidateMsg under VALIDATOR_MSG. With a null or empty list the body is
		// skipped and var is never set.
		List<ValidateMsg> resultList=(List<ValidateMsg>) pageContext.getRequest().getAttribute(VALIDATOR_MSG);
		
		if (resultList==null || resultList.size()==0) return SKIP_BODY;
		
		msgList=new ArrayList<String>();
		
		for (ValidateMsg result : resultList) {
			String msg=getValidationErrorMsg(result);
			// Loop mode keeps the messages in list order. Otherwise each one goes to page scope as
			// var_fieldKey, so duplicate field keys overwrite each other and the last one wins.
			if (loopmode) msgList.add(msg);
			else 
				pageContext.setAttribute(var+"_"+result.getFieldKey(), msg);
		}
		if (!loopmode) return SKIP_BODY;

		msgIter=msgList.iterator();
		// The first message is exposed before the body runs. The list is non-empty here, so next()
		// cannot fail.
		pageContext.setAttribute(var, msgIter.next());

		return EVAL_BODY_INCLUDE;
	}

	private String getValidationErrorMsg(ValidateMsg result) {
		String display=result.getLabel();
		// An explicit label wins over the bundle lookup. An undefined label becomes "", so the
		// message shows on its own.
		if (display==null)
			display=LocaleSupport.getLocalizedMessage(pageContext, result.getLabelKey(), result.getLabelBundle());
		if (TagUtil.isUndefined(display)) display="";
		
		String msg=result.getMsg();
		if (msg==null) {
			// Arguments are translated before they are formatted into the message.
			translateMsgArgs(result.getMsgArgs(), result.getMsgBundle());
			msg=LocaleSupport.getLocalizedMessage(pageContext, result.getMsgKey(), result.getMsgArgs(), result.getMsgBundle());
		}
			
		// No separator is added, so the label or the message must carry its own spacing.
		return display+msg;
	}

	// arguments of the form "$key" or "$bundle:key" are replaced by their localized message
	private void translateMsgArgs(Object[] args, String defaultBundle)
	{
		if (args==null) return;		
		for (int i=0; i<args.length; i++) {
			if (!(args[i] instanceof String)) continue;
			String s=(String) args[i];
			// Only non-empty strings starting with '$' are translated; all other arguments pass
			// through unchanged.
			if (s.length()==0 || s.charAt(0)!='$') continue;
			
			int pos=s.indexOf(':');
			String key,bundle;
			if (pos<0) {
				key=s.substring(1);
				bundle=defaultBundle;
			} else {
				key=s.substring(pos+1);
				// For example, "$errors:field.name" looks up key "field.name" in bundle "errors",
				// while "$field.name" uses the message bundle.
				bundle=s.substring(1, pos);
			}
			
			args[i]=LocaleSupport.getLocalizedMessage(pageContext, key, bundle);
		}
	}
	

	public int doAfterBody() throws JspException
	{
		// Each pass exposes the next message, and the body repeats until the list is exhausted.
		if (msgIter.hasNext()) {
			pageContext.setAttribute(var, msgIter.next());
			return EVAL_BODY_AGAIN;
		}
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException
	{
		return EVAL_PAGE;
	}

	@Override
	public void release()
	{
		super.release();
		var=null;
		loopmode=true;
		msgList=null;
		msgIter=null;
	}


	public String getVar()
	{
		return var;
	}

	public void setVar(String var)
	{
		this.var = var;
	}

	public boolean isLoopmode()
	{
		return loopmode;
	}

	public void setLoopmode(boolean loopmode)
	{
		this.loopmode = loopmode;
	}
}
