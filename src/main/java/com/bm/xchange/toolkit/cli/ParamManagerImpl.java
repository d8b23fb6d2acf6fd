/*
 * Resolves a parameter by trying command-line options, then the workspace setting, then a
 * last-resort value, and converts the first value found with a per-type parser. The three public
 * getters all go through getAndParse and differ only in the parser they pass to it.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.cli.util.InvalidInputException;
import com.bm.xchange.toolkit.workspace.InvalidSettingValueException;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

public class ParamManagerImpl implements ParamManager {

	@Override
	public String getString(ParamSources sources) {
		return getAndParse(sources, String::toString);
	}

	@Override
	public String getHostname(ParamSources sources) throws InvalidSettingValueException, InvalidInputException {
		return getAndParse(sources, this::parseHostName);
	}

	protected String parseHostName(String s) throws URISyntaxException {
		// strip any scheme so the remainder can be parsed as an authority
		int schemeEnd = s.indexOf("://");
		if (schemeEnd >= 0) {
			s = s.substring(schemeEnd + 3);
		}
		// if there's path, remove it
		int pathStart = s.indexOf('/');
		if (pathStart >= 0) {
			s = s.substring(0, pathStart);
		}

		if (s.isEmpty()) {
			throw new IllegalArgumentException("Hostname cannot be empty");
		}

		// allow invalid character since we're only validating host name, not url
		return new URI(null, s, null, null).getHost();
	}

	@Override
	public int getInt(ParamSources sources) throws InvalidSettingValueException, InvalidInputException {
		return getAndParse(sources, this::parseInt);
	}

	/**
	 * Rethrows with the offending text, so 12a surfaces as '12a' is not an integer in the message
	 * of the wrapping exception.
	 */
	private int parseInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new NumberFormatException(String.format("'%s' is not an integer", s));
		}
	}

	private <T> T getAndParse(ParamSources sources, Parser<T> parser) {
		// Option keys are checked in order, and the first key present wins even if a later key
		// also has a value; an empty value is rejected, not skipped.
		for (String optionKey : sources.getOptionKeys()) {
			Optional<String> optionValue = sources.getProgramInput().getOptionValue(optionKey);
			if (optionValue.isPresent()) {
				if (optionValue.get().isEmpty()) {
					throw new InvalidInputException(optionKey, "Cannot be empty string.");
				}

				try {
					return parser.parse(optionValue.get());
				} catch (Exception e) {
					throw new InvalidInputException(optionKey, e.getMessage(), e);
				}
			}
		}

		String settingKey = sources.getSettingKey();
		Optional<Workspace> workspace = sources.getWorkspace();
		if (workspace.isPresent()) {
			Optional<String> settingValue = workspace.get().getSetting(settingKey);
			if (settingValue.isPresent()) {
				try {
					return parser.parse(settingValue.get());
				} catch (Exception e) {
					throw new InvalidSettingValueException(settingKey, e.getMessage(), e);
				}
			}
		}

		String lastResortValue = sources.getLastResort().get();

		if (lastResortValue.isEmpty()) {
			throw new InvalidInputException("Cannot be empty string.");
		}

		T parsed;
		try {
			parsed = parser.parse(lastResortValue);
		} catch (Exception e) {
			throw new InvalidInputException(e.getMessage(), e);
		}

		// The raw text is recorded for saving only after it parses, so a rejected last-resort
		// value is never stored.
		sources.getSettingsToUpdate().put(settingKey, lastResortValue);
		return parsed;
	}

	/**
	 * Declares throws Exception so that parsers with checked exceptions, such as parseHostName,
	 * fit; getAndParse wraps any failure together with the key it came from.
	 */
	@FunctionalInterface
	private interface Parser<T> {
		public T parse(String s) throws Exception;
	}

}
