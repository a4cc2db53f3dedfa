/*
 * Hazelcast entry listener that only writes a debug log line for each entry or map event. Each
 * line is tagged with the name given at construction, so output from several maps can be told
 * apart. It changes no state, and every callback returns right after logging.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.map.MapEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CacheEntryListener implements EntryListener {

	/**
	 * Messages are logged at debug level, so events appear only when debug logging is on for this
	 * class.
	 */
	private Log log = LogFactory.getLog(CacheEntryListener.class);

	private String name;

	public CacheEntryListener(String name) {
		this.name = name;
	}

	@Override
	public void entryAdded(final EntryEvent entryEvent) {
		log.debug("entryAdded("+name+"): "+entryEvent);
	}

	@Override
	public void entryRemoved(final EntryEvent entryEvent) {
		log.debug("entryRemoved(" + name + "): " + entryEvent);
	}

	@Override
	public void entryUpdated(final EntryEvent entryEvent) {
		log.debug("entryUpdated(" + name + "): " + entryEvent);
	}

	@Override
	public void entryEvicted(final EntryEvent entryEvent) {
		log.debug("entryEvicted(" + name + "): " + entryEvent);
	}

	@Override
	public void mapEvicted(final MapEvent mapEvent) {
		log.debug("mapEvicted(" + name + "): " + mapEvent);
	}

	@Override
	public void mapCleared(final MapEvent mapEvent) {
		log.debug("mapCleared(" + name + "): " + mapEvent);
	}

	@Override
	public void entryExpired(final EntryEvent entryEvent) {
		log.debug("entryExpired(" + name + "): " + entryEvent);
	}
}
