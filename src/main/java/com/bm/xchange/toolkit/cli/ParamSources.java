/*
 * Describes, for a single parameter, where its value may come from: the program input with its
 * option keys, an optional workspace, a setting key and a fallback supplier, plus a map of
 * settings to write back. A Builder is filled once with the shared pieces. forNewParam then starts
 * a fresh builder for each parameter that reuses the same input, workspace and settings map but
 * takes its own keys and fallback. build checks the required parts, and the getters hand
 * everything to a ParamManager.
 */
package com.bm.xchange.toolkit.cli;

import com.bm.xchange.toolkit.cli.util.ProgramInput;
import com.bm.xchange.toolkit.workspace.Workspace;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class ParamSources {
	public static class Builder {
		private ProgramInput programInput;
		/**
		 * Keys collect here across optionKey and optionKeys calls, and because this is a set,
		 * adding the same key twice keeps one entry.
		 */
		private Set<String> optionKeys = new HashSet<>();
		private Workspace workspace;
		private Map<String, String> settingsToUpdate;
		private String settingKey;
		private Supplier<String> lastResort;

		public Builder input(ProgramInput programInput) {
			this.programInput = programInput;
			return this;
		}

		public Builder optionKey(String optionKey) {
			this.optionKeys.add(optionKey);
			return this;
		}

		public Builder optionKeys(Collection<String> optionKeys) {
			this.optionKeys.addAll(optionKeys);
			return this;
		}

		public Builder workspace(Workspace workspace) {
			this.workspace = workspace;
			return this;
		}

		public Builder settingsToUpdate(Map<String, String> settingsToUpdate) {
			this.settingsToUpdate = settingsToUpdate;
			return this;
		}

		public Builder settingKey(String settingKey) {
			this.settingKey = settingKey;
			return this;
		}

		public Builder lastResort(Supplier<String> supplier) {
			this.lastResort = supplier;
			return this;
		}

		/**
		 * The console is not read here; readLine runs only when the supplier is called, and it may
		 * then throw SystemInputTerminatedException.
		 */
		public Builder prompter(SystemConsole console, String format, Object... args) {
			return lastResort(() -> console.readLine(format, args));
		}

		public Builder lastResort(String defaultValue) {
			return lastResort(() -> defaultValue);
		}

		public ParamSources build() {
			return new ParamSources(programInput, optionKeys, workspace, settingsToUpdate, settingKey, lastResort);
		}

		/**
		 * Option keys, setting key and fallback start empty. The settings map is the same
		 * instance, not a copy, so writes made for one parameter are seen by every builder made
		 * from this one.
		 */
		public Builder forNewParam() {
			Builder otherBuilder = new Builder();
			otherBuilder.programInput = this.programInput;
			otherBuilder.workspace = this.workspace;
			otherBuilder.settingsToUpdate = this.settingsToUpdate;
			return otherBuilder;
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	private final ProgramInput programInput;
	private final Set<String> optionKeys;
	private final Workspace workspace;
	private final Map<String,String> settingsToUpdate;
	private final String settingKey;
	private final Supplier<String> lastResort;

	private ParamSources(
			ProgramInput programInput,
			Set<String> optionKeys,
			Workspace workspace,
			Map<String, String> settingsToUpdate,
			String settingKey,
			Supplier<String> lastResort) {
		// build fails with NullPointerException unless input, settings map, setting key and
		// fallback were all set; only the workspace may stay null.
		this.programInput = Objects.requireNonNull(programInput);
		// This is a read-only view over the builder's own set, so keys added to that builder after
		// build still appear here.
		this.optionKeys = Collections.unmodifiableSet(optionKeys);
		this.workspace = workspace;
		this.settingsToUpdate = Objects.requireNonNull(settingsToUpdate);
		this.settingKey = Objects.requireNonNull(settingKey);
		this.lastResort = Objects.requireNonNull(lastResort);
	}

	@Override
	public String toString() {
		return String.format("programInput: %s, optionKeys: %s, workspace: %s, settingsToUpdate: %s, settingKey: %s, lastResort: %s",
			programInput, optionKeys, workspace, settingsToUpdate, settingKey, lastResort);
	}

	public ProgramInput getProgramInput() {
		return programInput;
	}

	public Set<String> getOptionKeys() {
		return optionKeys;
	}

	public Optional<Workspace> getWorkspace() {
		return workspace == null ? Optional.empty() : Optional.of(workspace);
	}

	public Map<String, String> getSettingsToUpdate() {
		return settingsToUpdate;
	}

	public String getSettingKey() {
		return settingKey;
	}

	public Supplier<String> getLastResort() {
		return lastResort;
	}
}
