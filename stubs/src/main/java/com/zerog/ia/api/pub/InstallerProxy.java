// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub):
// the installer's variables as an action sees them. A variable is named with or without the
// enclosing dollar signs ("$NAME$" and "NAME" are the same variable).
package com.zerog.ia.api.pub;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InstallerProxy
{
	private static final Pattern VARIABLE = Pattern.compile("\\$([A-Za-z0-9_]+)\\$");

	private final Map<String, Object> variables = new LinkedHashMap<String, Object>();

	// Names the action set through setVariable, in the order first set
	private final Map<String, Object> set = new LinkedHashMap<String, Object>();

	public InstallerProxy(Map<String, ?> initial)
	{
		for (Map.Entry<String, ?> e : initial.entrySet())
			variables.put(name(e.getKey()), e.getValue());
	}

	// Replaces each $NAME$ with the variable's value; a variable never set gives ""
	public String substitute(String text)
	{
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value.toString()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public void setVariable(String name, Object value)
	{
		variables.put(name(name), value);
		set.put(name(name), value);
	}

	public Map<String, Object> getVariablesSet()
	{
		return set;
	}

	private static String name(String name)
	{
		if (name.length() > 1 && name.startsWith("$") && name.endsWith("$"))
			return name.substring(1, name.length() - 1);
		return name;
	}
}
