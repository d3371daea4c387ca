// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub):
// the exception an action throws to report a failed install or uninstall.
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
}
