package it.torino.bike.mixare.plugin;

/** Exception to be thrown when a plugin can't be found */
public class PluginNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so methods throwing it need no throws clause.
	 */
	public PluginNotFoundException() {
		super();
	}

	public PluginNotFoundException(final Throwable throwable) {
		super(throwable);
	}

	public PluginNotFoundException(final String detailMessage) {
		super(detailMessage);
	}

}
