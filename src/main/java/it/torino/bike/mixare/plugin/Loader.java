package it.torino.bike.mixare.plugin;

/**
 * Kind of component that loads a plugin.
 */
enum Loader {
	/**
	 * The loader is an activity.
	 */
	Activity,
	/**
	 * The loader is a service.
	 */
	Service;
}
