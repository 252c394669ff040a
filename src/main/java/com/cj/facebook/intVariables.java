/*
 * Tells the JSP compiler which scripting variables FacebookStatTag creates: four java.lang.Integer
 * variables, newly declared and available after the end tag. Their names come from the idShare,
 * idClick, idLike and idComment attributes, or default to those same words, matching the names
 * doEndTag stores in page scope.
 */
package com.cj.facebook;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class intVariables extends TagExtraInfo
{
	public VariableInfo[] getVariableInfo( TagData data ) 
	{
		String var_idShare = data.getAttributeString("idShare");
		if (var_idShare == null)
		{
			var_idShare = "idShare";
		}

		String var_idClick = data.getAttributeString("idClick");
		if (var_idClick == null)
		{
			var_idClick = "idClick";
		}

		String var_idLike = data.getAttributeString("idLike");
		if (var_idLike == null)
		{
			var_idLike = "idLike";
		}

		String var_idComment = data.getAttributeString("idComment");
		if (var_idComment == null)
		{
			var_idComment = "idComment";
		}

		return new VariableInfo[] { 
			new VariableInfo(var_idShare,"java.lang.Integer",true,VariableInfo.AT_END),
			new VariableInfo(var_idClick,"java.lang.Integer",true,VariableInfo.AT_END),
			new VariableInfo(var_idLike,"java.lang.Integer",true,VariableInfo.AT_END),
			new VariableInfo(var_idComment,"java.lang.Integer",true,VariableInfo.AT_END)
		};
	}

}
