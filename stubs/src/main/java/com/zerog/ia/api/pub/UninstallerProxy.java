// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub):
// the uninstaller's handle given to an action's uninstall; the actions here use none of it.
package com.zerog.ia.api.pub;

public class UninstallerProxy
{
}
