/*
 * A Map of WebSocket user properties that splits its values by type: values that are not
 * Serializable stay in a local Hashtable, and serializable values go into a Hashtable stored as an
 * attribute of the HTTP web session. Because the second Hashtable lives in the session, the
 * session manager can replicate it. Each operation finds the session through getWebSession, which
 * calls access() and creates the shared map on first use; the caller then pairs that with
 * endAccess() in a finally block. Writes that change the shared map set the attribute again and
 * ask the session manager to update the session. When the session cannot be found, operations use
 * only the local map.
 */
package org.apache.tomcat.websocket.server;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import jeus.spi.servlet.sessionmanager.WebSessionManager;
import jeus.spi.servlet.sessionmanager.session.WebSession;
import jeus.util.logging.JeusLogger;

import org.apache.tomcat.websocket.logger.WebSocketLoggers;
import org.apache.tomcat.websocket.logger.message.JeusMessage_WebSocketSession;

public class DistributedWebSocketSessionMap implements Map<String, Object> {
	private final static JeusLogger logger = WebSocketLoggers.getLogger("jeus.websocket.session.distributed");
	
	/**
	 * Combined with the context path in getDistributedMapKey, so each context has its own
	 * attribute; for example "/chat" gives "/chat-jeus.websocket.DistributedMap".
	 */
	static final String MAP_IN_HTTP_SESSION = "jeus.websocket.DistributedMap";
	
	private final String webSessionId;
	private final WebSessionManager sessionManager;
	private final String webSocketSessionId;	// for message logging
	private final Map<String, Object> endpointProperties;
	private final boolean useWriteThroughPolicyForDistributedSession;
	
	private final String distributedMapKey;
	
	/**
	 * Holds only non-serializable values while a session exists, so these values are never
	 * replicated and exist only in this instance.
	 */
	private final Hashtable<String, Object> localUserProperties;
	
	/**
	 * Views are created on first request; volatile makes a published view visible to other
	 * threads, and a race that builds two views is harmless because they hold no state of their
	 * own.
	 */
	private volatile InternalKeySet internalKeySet;
	private volatile InternalValues internalValues;
	private volatile InternalEntrySet internalEntrySet;
	
	public DistributedWebSocketSessionMap(WebSession webSession, Map<String, Object> endpointProperties, 
			String webSocketSessionId, String contextPathAdjusted, boolean useWriteThroughPolicyForDistributedSession) {
		
		webSessionId = webSession.getId();
		sessionManager = webSession.getSessionConfig().getWebSessionManager();
		distributedMapKey = getDistributedMapKey(contextPathAdjusted);
		this.webSocketSessionId = webSocketSessionId;
		this.useWriteThroughPolicyForDistributedSession = useWriteThroughPolicyForDistributedSession;
		
		localUserProperties = new Hashtable<String, Object>();
		// collect non-serializable endpoint properties
		if (endpointProperties != null && !endpointProperties.isEmpty()) {
			for (Entry<String, Object> entry : endpointProperties.entrySet()) {
				if (!(entry.getValue() instanceof Serializable)) {
					localUserProperties.put(entry.getKey(), entry.getValue());
				}
			}
		}
		
		this.endpointProperties = endpointProperties;		
	}
	
	public static String getDistributedMapKey(String contextPathAdjusted) {
		return contextPathAdjusted + "-" + MAP_IN_HTTP_SESSION;
	}
	
	public Map<String, Object> getLocalUserProperties() {
		return localUserProperties;
	}

	/**
	 * Adds the two sizes; this is correct because put and putAll move a key out of the other
	 * store, so no key is counted twice.
	 */
	@Override
	public int size() {
		WebSession webSession = getWebSession();
		if (webSession == null) {
			return localUserProperties.size();
		} else {
			try {
				// The attribute is present here because getWebSession creates it before returning
				// a session.
				Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
				return localUserProperties.size() + mapInHttpSession.size();
			} finally {
				// Balances the access() call made in getWebSession; skipping it would leave the
				// session marked as in use.
				webSession.endAccess();
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// The local map is checked first, so a non-empty local map avoids the session lookup.
		if (!localUserProperties.isEmpty()) {
			return false;
		}
		
		WebSession webSession = getWebSession();
		if (webSession == null) {
			return true;
		} else {
			try {
				Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
				return mapInHttpSession.isEmpty();
			} finally {
				webSession.endAccess();
			}				
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if (localUserProperties.containsKey(key)) {
			return true;
		}
		
		WebSession webSession = getWebSession();
		if (webSession == null) {
			return false;
		} else {
			try {
				Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
				return mapInHttpSession.containsKey(key);
			} finally {
				webSession.endAccess();
			}	
		}
	}

	@Override
	public boolean containsValue(Object value) {
		if (localUserProperties.containsValue(value)) {
			return true;
		}
		
		WebSession webSession = getWebSession();
		if (webSession == null) {
			return false;
		} else {
			try {
				Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
				return mapInHttpSession.containsValue(value);
			} finally {
				webSession.endAccess();
			}	
		}
	}

	@Override
	public Object get(Object key) {
		// A null from the local map means the key is absent there, so the lookup falls through to
		// the shared map.
		Object value = localUserProperties.get(key);
		
		if (value == null) {
			WebSession webSession = getWebSession();
			if (webSession == null) {
				return null;
			} else {
				try {
					Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
					value = mapInHttpSession.get(key);
				} finally {
					webSession.endAccess();
				}
			}
		}
		
		return value;
	}

	@Override
	public Object put(String key, Object value) {
		// Serializable values go to the shared map and others to the local map, and the key is
		// removed from the other store, so each key lives in exactly one place.
		boolean isSerializable = value instanceof Serializable;
		
		Object prev;
		WebSession webSession = getWebSession();
		if (webSession == null) {
			// With no session, even serializable values stay local and are not replicated.
			prev = localUserProperties.put(key, value);
		} else {
			Object prev2;
			try {
				Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
				
				// Locking this keeps the remove and the put as one step with respect to other put,
				// putAll and clear calls on this map.
				synchronized (this) {
					if (isSerializable) {
						prev = localUserProperties.remove(key);
						prev2 = mapInHttpSession.put(key, value);
					} else {
						prev2 = mapInHttpSession.remove(key);
						if (prev2 != null) {
							// Reused as a needs-update flag: removing an old serializable value
							// changes the shared map, so the shared map must be written back.
							isSerializable = true;
						}
						prev = localUserProperties.put(key, value);
					}
				}
				
				if (isSerializable) {
					webSession.setAttribute(distributedMapKey, mapInHttpSession);
					updateHttpSession(webSession);
				}
			} finally {
				webSession.endAccess();
			}
			
			// The shared map's previous value wins; for example, a String in the shared map
			// replaced by a non-serializable value returns that String, even though local prev is
			// null.
			if (prev2 != null) {
				prev = prev2;
			}			
		}
		
		return prev;
	}
	
	/**
	 * Returns null and logs when the session manager has no session for the id; otherwise the
	 * session is marked accessed, so every caller must call endAccess().
	 */
	private WebSession getWebSession() {
		WebSession webSession = sessionManager.getSession(webSessionId);
		if (webSession == null) {
			if (logger.isLoggable(JeusMessage_WebSocketSession._0017_LEVEL))
				logger.log(JeusMessage_WebSocketSession._0017_LEVEL, JeusMessage_WebSocketSession._0017,
						webSessionId, webSocketSessionId);

			return null;
		}
		
		webSession.access();
		
		Hashtable<String, Object> mapInHttpSession = 
				(Hashtable<String, Object>)webSession.getAttribute(distributedMapKey);
		if (mapInHttpSession == null) {
			mapInHttpSession = new Hashtable<String, Object>();
			
			// save to HTTP session
			webSession.setAttribute(distributedMapKey, mapInHttpSession);
			
			// collect serializable endpoint properties
			if (endpointProperties != null) {
				for (Entry<String, Object> entry : endpointProperties.entrySet()) {
					if (entry.getValue() instanceof Serializable) {
						mapInHttpSession.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		
		return webSession;
	}
	
	/**
	 * A failed update is only logged; the change already made to the shared map is kept and the
	 * caller is not told.
	 */
	private void updateHttpSession(WebSession webSession) {
		try {
			sessionManager.updateSession(webSession, useWriteThroughPolicyForDistributedSession);
		} catch (Exception e) {
			if (logger.isLoggable(JeusMessage_WebSocketSession._0016_LEVEL))
				logger.log(JeusMessage_WebSocketSession._0016_LEVEL, JeusMessage_WebSocketSession._0016,
						webSocketSessionId, e);
		}
	}

	@Override
	public Object remove(Object key) {
		// The shared map is touched only when the key is not local, because put keeps each key in
		// one store.
		Object removed = localUserProperties.remove(key);
		
		if (removed == null) {
			WebSession webSession = getWebSession();
			if (webSession == null) {
				return null;
			} else {
				try {
					Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
					removed = mapInHttpSession.remove(key);
					// The session is written back only when something was actually removed.
					if (removed != null) {
						webSession.setAttribute(distributedMapKey, mapInHttpSession);
						updateHttpSession(webSession);
					}					
				} finally {
					webSession.endAccess();
				}
			}
		}
		
		return removed;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		WebSession webSession = getWebSession();
		if (webSession == null) {
			// With no session, every value is kept locally, whatever its type.
			localUserProperties.putAll(map);
			return;
		}

		try {
			// Lets many entries share a single write-back; it becomes true for any serializable
			// put, or when a non-serializable value displaces a shared one.
			boolean needToUpdate = false;
			Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
			
			synchronized (this) {
				for (Entry<? extends String, ? extends Object> entry : map.entrySet()) {
					if (entry.getValue() instanceof Serializable) {
						localUserProperties.remove(entry.getKey());
						mapInHttpSession.put(entry.getKey(), entry.getValue());
						if (!needToUpdate) {
							needToUpdate = true;
						}
					} else {
						Object removed = mapInHttpSession.remove(entry.getKey());
						if (removed != null && !needToUpdate) {
							needToUpdate = true;
						}
						localUserProperties.put(entry.getKey(), entry.getValue());					
					}// else (entry.getValue() instanceof Serializable)
				}// for
			}// synchronized (this)
			
			if (needToUpdate) {
				webSession.setAttribute(distributedMapKey, mapInHttpSession);
				updateHttpSession(webSession);
			}
			
		} finally {
			webSession.endAccess();
		}		
	}

	@Override
	public void clear() {
		WebSession webSession = getWebSession();
		if (webSession == null) {
			localUserProperties.clear();
			return;
		}
		
		try {
			Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
			
			boolean needToUpdate;
			synchronized (this) {
				localUserProperties.clear();
				// An update is needed only when the shared map had entries; clearing an empty one
				// changes nothing to replicate.
				needToUpdate = !mapInHttpSession.isEmpty();
				if (needToUpdate) {
					mapInHttpSession.clear();
				}
			}
			
			if (needToUpdate)  {
				webSession.setAttribute(distributedMapKey, mapInHttpSession);
				updateHttpSession(webSession);
			}
			
		} finally {
			webSession.endAccess();
		}
	}

	@Override
	public Set<String> keySet() {
		// The volatile field is read once into a local variable so the null check and the return
		// use the same instance.
		InternalKeySet internalKeySet = this.internalKeySet;
		if (internalKeySet == null) {
			internalKeySet = new InternalKeySet();
			this.internalKeySet = internalKeySet;
		}
		return internalKeySet;		
	}

	@Override
	public Collection<Object> values() {
		InternalValues internalValues = this.internalValues;
		if (internalValues == null) {
			internalValues = new InternalValues();
			this.internalValues = internalValues;
		}
		return internalValues;	
	}

	@Override
	public Set<java.util.Map.Entry<String, Object>> entrySet() {
		InternalEntrySet internalEntrySet = this.internalEntrySet;
		if (internalEntrySet == null) {
			internalEntrySet = new InternalEntrySet();
			this.internalEntrySet = internalEntrySet;
		}
		return internalEntrySet;	
	}
	
	/**
	 * Views have no storage of their own; size, contains, remove and clear go straight to the
	 * outer map.
	 */
	private final class InternalKeySet extends AbstractSet<String> {
		
		@Override
		public Iterator<String> iterator() {
			WebSession webSession = getWebSession();
			Iterator mapInHttpSessionIterator;
			if (webSession == null) {
				mapInHttpSessionIterator = null;
			} else {
				try {
					Map<String, Object> mapInHttpSession = 
							(Map<String, Object>)webSession.getAttribute(distributedMapKey);
					// The iterator is taken before endAccess and is then read after the session
					// access has ended, directly over the live shared Hashtable.
					mapInHttpSessionIterator = mapInHttpSession.keySet().iterator();
				} finally {
					webSession.endAccess();
				}
			}
			
			return new InternalIterator(localUserProperties.keySet().iterator(), mapInHttpSessionIterator);
		}
		
		@Override
		public int size() {
			return DistributedWebSocketSessionMap.this.size();
		}
		
		@Override
		public boolean contains(Object o) {
			return containsKey(o);
		}
		
		@Override
		public boolean remove(Object o) {
			return DistributedWebSocketSessionMap.this.remove(o) != null;
		}
		
		@Override
		public void clear() {
			DistributedWebSocketSessionMap.this.clear();
		}
	}// internal class InternalKeySet
	
	/**
	 * Walks the local iterator first, then the shared one. The two flags record which iterator
	 * gave the last element, so remove() acts on that iterator.
	 */
	private final class InternalIterator implements Iterator {
		private final Iterator localIterator;
		private final Iterator mapInHttpSessionIterator;
		private boolean localIteratorNextCalled;
		private boolean mapInHttpSessionIteratorNextCalled;

		private InternalIterator(Iterator localIterator, Iterator mapInHttpSessionIterator) {
			this.localIterator = localIterator;
			this.mapInHttpSessionIterator = mapInHttpSessionIterator;
		}

		@Override
		public boolean hasNext() {
			// A null shared iterator means no session was found when the view's iterator was
			// created, so only local entries are seen.
			return localIterator.hasNext() || (mapInHttpSessionIterator != null && mapInHttpSessionIterator.hasNext());
		}

		@Override
		public Object next() {
			if (localIterator.hasNext()) {
				if (!localIteratorNextCalled) {
					localIteratorNextCalled = true;
				}
				return localIterator.next();
			} else if (mapInHttpSessionIterator != null && mapInHttpSessionIterator.hasNext()) {
				// there are properties in distributed map
				// local map doesn't have next()
				// set localIteratorNextCalled to false
				if (localIteratorNextCalled) {
					// The local flag is cleared when the walk moves to the shared map, so a later
					// remove() targets the shared iterator.
					localIteratorNextCalled = false;
				}
				
				if (!mapInHttpSessionIteratorNextCalled) {
					mapInHttpSessionIteratorNextCalled = true;
				}
				return mapInHttpSessionIterator.next();
			}
			
			// no more elements
			localIteratorNextCalled = false;
			mapInHttpSessionIteratorNextCalled = false;
			throw new NoSuchElementException();
		}

		@Override
		public void remove() {
			// Removing a local entry needs no session work; removing a shared entry also sets the
			// attribute again and updates the session so the removal is replicated.
			if (localIteratorNextCalled) {
				localIterator.remove();
			} else if (mapInHttpSessionIteratorNextCalled) {
				mapInHttpSessionIterator.remove();
				WebSession webSession = getWebSession();
				if (webSession == null) {
					return;
				} else {
					try {
						Map<String, Object> mapInHttpSession = (Map<String, Object>)webSession.getAttribute(distributedMapKey);
						webSession.setAttribute(distributedMapKey, mapInHttpSession);
						updateHttpSession(webSession);
					} finally {
						webSession.endAccess();
					}
				}
			} else {
				throw new IllegalStateException();
			}
		}
	}
	
	private final class InternalValues extends AbstractCollection<Object> {
	
		@Override
		public Iterator<Object> iterator() {
			WebSession webSession = getWebSession();
			Iterator mapInHttpSessionIterator;
			if (webSession == null) {
				mapInHttpSessionIterator = null;
			} else {
				try {
					Map<String, Object> mapInHttpSession = 
							(Map<String, Object>)webSession.getAttribute(distributedMapKey);
					mapInHttpSessionIterator = mapInHttpSession.values().iterator();
				} finally {
					webSession.endAccess();
				}
			}
			
			return new InternalIterator(localUserProperties.values().iterator(), mapInHttpSessionIterator);
		}
		
		@Override
		public int size() {
			return DistributedWebSocketSessionMap.this.size();
		}
		
		@Override
		public boolean contains(Object o) {
			return containsValue(o);
		}
	
		@Override
		public void clear() {
			DistributedWebSocketSessionMap.this.clear();
		}
	}

	private final class InternalEntrySet extends AbstractSet<Map.Entry<String, Object>> {
		
		@Override
		public Iterator<Map.Entry<String, Object>> iterator() {
			WebSession webSession = getWebSession();
			Iterator mapInHttpSessionIterator;
			if (webSession == null) {
				mapInHttpSessionIterator = null;
			} else {
				try {
					Map<String, Object> mapInHttpSession = 
							(Map<String, Object>)webSession.getAttribute(distributedMapKey);
					mapInHttpSessionIterator = mapInHttpSession.entrySet().iterator();
				} finally {
					webSession.endAccess();
				}
			}
			
			return new InternalIterator(localUserProperties.entrySet().iterator(), mapInHttpSessionIterator);
		}
	
		@Override
		public boolean contains(Object o) {
			if (!(o instanceof Map.Entry))
	            return false;
	        Map.Entry<String, Object> e = (Map.Entry<String, Object>)o;
	        // get returns null for an absent key, so a null candidate means no match; otherwise
	        // the values are compared with equals.
	        Object candidate = get(e.getKey());
	        return candidate != null && candidate.equals(e.getValue());
		}
		
		@Override
		public boolean remove(Object o) {
			if (!(o instanceof Map.Entry))
	            return false;
			Map.Entry<String, Object> e = (Map.Entry<String, Object>)o;
			// The key is removed only when its current value matches the given entry.
			if (!contains(e)) {
				return false;
			}
			return DistributedWebSocketSessionMap.this.remove(e.getKey()) != null;
		}
		
		@Override
		public int size() {
			return DistributedWebSocketSessionMap.this.size();
		}
	
		@Override
		public void clear() {
			DistributedWebSocketSessionMap.this.clear();
		}
	}
}
