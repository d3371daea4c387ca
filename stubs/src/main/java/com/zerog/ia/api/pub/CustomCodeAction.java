// Stand-in for the installer host's custom-code API (InstallAnywhere, com.zerog.ia.api.pub),
// which can't be had here: the base class of a custom code action.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction
{
	public abstract void install(InstallerProxy installerProxy) throws InstallException;

	public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
