// Stand-in for the installer host (InstallAnywhere) running one custom code action: takes the
// action's class name and NAME=value installer variables, runs the action's install, and prints
// the variables the action set, one NAME=value a line.
//   java -cp ... com.zerog.ia.api.pub.CustomCodeRunner <actionClass> [NAME=value ...]
package com.zerog.ia.api.pub;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomCodeRunner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: CustomCodeRunner <actionClass> [NAME=value ...]");
			System.exit(2);
		}
		Map<String, String> vars = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if (eq < 1)
			{
				System.err.println("not NAME=value: " + args[i]);
				System.exit(2);
			}
			vars.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		InstallerProxy proxy = new InstallerProxy(vars);
		try
		{
			action.install(proxy);
		}
		catch (InstallException e)
		{
			System.err.println("install failed: " + e.getMessage());
			System.exit(1);
		}
		System.out.println("-- variables set by " + args[0] + ":");
		for (Map.Entry<String, Object> e : proxy.getVariablesSet().entrySet())
			System.out.println(e.getKey() + "=" + e.getValue());
	}
}
