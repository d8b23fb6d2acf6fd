/*
 * Resolves one parameter from a ParamSources as plain text, a host name or an integer, failing
 * with InvalidInputException or InvalidSettingValueException when the value is unusable.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;

public interface ParamManager {

	public String getString(ParamSources sources) throws InvalidInputException;

	public String getHostname(ParamSources sources) throws InvalidSettingValueException, InvalidInputException;

	public int getInt(ParamSources sources) throws InvalidSettingValueException, InvalidInputException;

}
