package com.norsarel.tx.apitoolkit;

import com.norsarel.tx.apitoolkit.logging.ContextTracker;
import com.norsarel.tx.apitoolkit.logging.LoggerWithContextIdentifier;
import com.norsarel.tx.security.web.auth.TxTrustedAuthToken;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.Stack;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

/**
 * ThinContext implements SortedMap and provides sorted, hierarchical storage of data mapped by String keys and data values of type V.
 * Hierarchical intermediate levels can be pushed and popped as needed.
 * 
 * ThinContext also includes convenience and utility data such as tracking and logging, that are useful in the passing of state across Flows, Actions, etc.
 * @param <V> the type of the stored values
 */
	
public class ThinContext<V> implements SortedMap<String, V> {
    
	private static final long serialVersionUID = 4642459724314769941L;
	
	// This comparator allows the sorting of the context keys as if they were strings
	
    private static final Comparator<ThinContextKey> ArrayAwareComparatorInternal = (key1, key2) -> key1.compareTo(key2);
    
    /*
     * Comparator for the String view of the keys. Each key is converted into a ThinContextKey before comparing,
     * which is costlier than the internal comparator that works on the keys' underlying char[] state directly.
     */
    public static final Comparator<Object> ArrayAwareComparator = (key1, key2) -> new ThinContextKey(key1.toString()).compareTo(new ThinContextKey(key2.toString()));
    
    // Default key mapper that leaves keys unchanged.
	private static final Function<char[], char[]> IdentityKeyMapper = (key) -> {return key;};
	
    // Holds the internal state, and is hidden in order to support shared access between views of the ThinContext such as those created when calling subMap or tailMap
    private ThinContext<V>.ContextState state;
	
    /**
     * Retrieves the internal state info of this context.
     */
	public ThinContext<V>.ContextState getState() {
		// Returns the live state, not a copy. Changes through it affect every instance sharing it.
		return state;
	}
	
	/**
	 * Class describing the Internal State of a context. Used for conveying information across instances of various Sub/TailMap views.
	 */
	public class ContextState {
		
		//The parent layer of the context (or parent of parent as an absolute level)
		public int initContextLayer;
		
		//The current layer of the context
        public int contextLayer;
        
        //ThinContextKey marking the start of the available range of keys, if set.
        public ThinContextKey fromKey;
        //ThinContextKey marking the end of the available range of keys, if set.
        public ThinContextKey toKey;
        
        //Internal SortedMap used as the store of data and version information
        public SortedMap<ThinContextKey, ThinContext<V>.VersionedEntry> contextData;
        
        // Stack of local layers, where each layer represents what keys have been modified in that layer
        public Stack<Set<ThinContextKey>> locallyModifiedKeys;
        
        // Execution ID/UUID for the currently executing task that this context is associated to
        public String executionId;
        
        // Execution ID/UUID for the correlated request originator to which the currently active request this context is handling responds 
        // to for HTTP style requests
        public String correlationId;
        
        // The security token for the currently executing task
        public TxTrustedAuthToken securityToken;
        
        // Context tracking information.
        public ContextTracker.Identifier identifier;
        
        // A ThinContext aware logger instance.
        public LoggerWithContextIdentifier logger;
        
        /**
         * Copied by clone() and created lazily by pushCurrentList.
         */
        public Stack<String> currentListStack;
        
        // The top level execution ID
        public String rootExecId;
        
        /**
         * Only ever set to true by this class, and mergeForkedContext carries a true over from a
         * fork.
         */
        public boolean interrupted = false;
		
        public boolean singleStepEnabled = false;
		
		/**
		 * Layer counters and bounds are copied, the data store and the modification stack are
		 * shared, and the list stack and logger are copied. initContextLayer takes the current
		 * layer.
		 */
		public ThinContext<V>.ContextState clone() {
			ThinContext<V>.ContextState newState = new ContextState();
			
			newState.initContextLayer = this.contextLayer;
			newState.contextLayer = this.contextLayer;
			
			newState.toKey = this.toKey;
			newState.fromKey = this.fromKey;
			
			// Share the actual state stack
			
			newState.contextData = this.contextData;
			
			// Clone the consumer information
			newState.executionId = this.executionId;
			newState.correlationId = this.correlationId;
			newState.securityToken = this.securityToken;
			newState.identifier = this.identifier;
			
			// Clone the current list stack.
			newState.currentListStack = this.currentListStack != null ? (Stack<String>) this.currentListStack.clone() : this.currentListStack;
			
			// Clone the logger
			newState.logger = this.logger != null ? new LoggerWithContextIdentifier(this.logger, this.logger.getIdentifier()) : this.logger;
			
			// Share the locally modified keys
			newState.locallyModifiedKeys = this.locallyModifiedKeys;
			
			// Clone the Interrupt flag
			newState.interrupted = this.interrupted;
			
			// Clone the single-step-debug flag
			newState.singleStepEnabled = this.singleStepEnabled;
			
			// Clone the root exec id
			newState.rootExecId = this.rootExecId;
			
			return newState;
		}
		
		/**
		 * Forks this ContextState so that the result shares a set of inherited values, but has its own isolated stack progression. Changes to the returned ContextState should NOT impact the original ContextState.
		 * Changes to the original ContextState should also NOT impact the returned ContextState.
		 */
		public ThinContext<V>.ContextState fork() {
			// The fork gets an empty data store with one empty modified set. The list stack and
			// logger are shared by reference here, but the private constructor clones both when it
			// builds the forked ThinContext.
			ThinContext<V>.ContextState newState = new ContextState();
			
			newState.initContextLayer = this.contextLayer;
			newState.contextLayer = this.contextLayer;
			
			newState.toKey = this.toKey;
			newState.fromKey = this.fromKey;
			
			// The fork gets its own execution ID
			
			newState.executionId = UUID.randomUUID().toString();
			
			// Clone the consumer information
			newState.correlationId = this.correlationId;
			newState.securityToken = this.securityToken;
			newState.identifier = this.identifier;
			
			// Store the reference to the current list stack.
			newState.currentListStack = this.currentListStack;
			
			// Store the reference to the logger
			newState.logger = this.logger;
			
			newState.contextData = new TreeMap<ThinContextKey, ThinContext<V>.VersionedEntry>(ArrayAwareComparatorInternal);
			newState.locallyModifiedKeys = new Stack<Set<ThinContextKey>>();
			newState.locallyModifiedKeys.push(new HashSet<ThinContextKey>());
			
			// Store the Interrupt flag
			newState.interrupted = this.interrupted;
			
			// Store the single-step-debug flag
			newState.singleStepEnabled = this.singleStepEnabled;
			
			// Store the root Execution ID
			newState.rootExecId = this.rootExecId;
			
			return newState;
		}
	}
    
	
    public ThinContext() {
    	
        this.state = new ContextState();
        
        this.state.executionId = UUID.randomUUID().toString();
        // A root context is its own root. Forks take a new execution ID but keep rootExecId.
        this.state.rootExecId = state.executionId;
        
        this.state.contextData = new TreeMap<ThinContextKey,ThinContext<V>.VersionedEntry>(ArrayAwareComparatorInternal);
        this.state.locallyModifiedKeys = new Stack<Set<ThinContextKey>>();
        // The base layer starts with its own empty modified set, so peek() has a set at layer 0.
        this.state.locallyModifiedKeys.push(new HashSet<ThinContextKey>());
        this.state.contextLayer = 0;
        this.state.initContextLayer= 0;
    }
    
    public ThinContext(ThinContext tc) {
    	this();
    	// The fresh state built by this() is replaced. Both instances now share one ContextState,
    	// including layer counters, execution ID and data.
    	this.state = tc.getState();
    }
    
    private ThinContext(ThinContext<V>.ContextState state, ThinContextKey fromKey, ThinContextKey toKey) {
    	// clone() gives the view its own layer counters and bounds while sharing the data store
    	// and the modification stack. initContextLayer is set to the current layer, so the view
    	// cannot pop below it.
    	this.state = state.clone();
    	// clone() made a new logger wrapper, so binding it to this view leaves the source
    	// context's logger bound as before.
    	if (this.state.logger != null)
    		this.state.logger.setCurrentContext(this);
        this.state.toKey = toKey;
        this.state.fromKey = fromKey;
    }
    
    /*
     * This internal class stands in for the 'versioned' values in the internal state stack.
     * It is responsible for tracking where a layer has had changes and facilitates using the original
     * value if no changes at the current layer element are at play.
     */
    private class EntryVersion {
    	
    	// The value of this EntryVersion, note that it is not necessarily guaranteed to be the value of the entry
    	// at this layer if it has had no changes/modifications (it may be higher/lower layer version that happens to share this position)
        public V value;
        
        // The tracked layer of this EntryVersion
        public int layer;
        
        // Whether this entry is marked as removed at this version
        public boolean removed = false;
        
        // The previous version of this entry, if any
        public ThinContext<V>.EntryVersion previousVersion;
        
        public EntryVersion(V value, int layer, boolean removed, ThinContext<V>.EntryVersion previousVersion) {
        	this.value = value;
        	this.layer = layer;
        	this.removed = removed;
        	this.previousVersion = previousVersion;
        }
    }
    
    /*
     * This tracks all versions associated to this key and hides offending entries at higher versions.
     * Generally, you will be interacting with this to get to the current or a lower version of the value
     * through the knowledge of the current layer.
     */
    private class VersionedEntry implements Map.Entry<ThinContextKey, V> {
    	
    	ThinContextKey key;
    	// The current version-stack of this entry.
        private ThinContext<V>.EntryVersion versionStack;
        
        public VersionedEntry(ThinContextKey key, V value) {
        	this.key = key;
            // Layer checks in this class read the state of the ThinContext that created the entry.
            // An entry created through a view is therefore always compared with that view's layer
            // counter.
            versionStack = new EntryVersion(value, ThinContext.this.state.contextLayer, false, null);
        }
        
        @Override
        public String toString() {
        	if (versionStack == null)
        		return "<null value>";
        	return versionStack.value == null ? "<null value>" : versionStack.value.toString();
        }
        
        @Override 
        public V getValue() {
        	if (versionStack == null || versionStack.removed)
        		return null;
        	return versionStack.value;
        }
        
        public boolean valueExists() {
        	if (versionStack != null)
        		return ! versionStack.removed;
        	return false;
        }
        
        @Override
        public V setValue(V value) {
        	throw new UnsupportedOperationException();
        }
                
        /**
         * With alterState false, the current layer's modified set is left alone. The merge paths
         * use this and record keys in the parent's set themselves.
         */
        public V setValue(V value, boolean alterState) {
        	// A version already at the current layer is overwritten in place. Otherwise a new
        	// version goes on top, so rollbackLayer can restore the older one.
        	if (versionStack != null && versionStack.layer == ThinContext.this.state.contextLayer) {
        		versionStack.value = value;
        		if (alterState)
        			ThinContext.this.state.locallyModifiedKeys.peek().add(key);
	        	versionStack.removed = false;
        	} else {
        		versionStack = new EntryVersion(value, ThinContext.this.state.contextLayer, false, versionStack);
        		if (alterState)
        			ThinContext.this.state.locallyModifiedKeys.peek().add(key);
        	}
            return value;
        }
        
        public V removeValue(boolean alterState) {
        	if (versionStack != null) {
        		// A value from a lower layer is not cleared. It is hidden by a removal marker at
        		// this layer, so rolling this layer back restores it.
        		if (versionStack.layer != ThinContext.this.state.contextLayer) {
        			if (versionStack.removed == false) {
        				V val = versionStack.value;
        				versionStack = new EntryVersion(null, ThinContext.this.state.contextLayer, true, versionStack);
        				if (alterState)
        					ThinContext.this.state.locallyModifiedKeys.peek().add(key);
        				return val;
        			}
        		} else {
        			// A version at this layer is marked removed in place. The entry keeps its
        			// version, so isEmpty() does not become true here.
        			if (versionStack.removed == false) {
	            		V val = versionStack.value;
	            		versionStack.value = null;
	            		versionStack.removed = true;
	            		return val;
        			}
        		}
        	}
        	// Returns null both when nothing was stored and when the value was already removed.
        	return null;
        }
        
        public void rollbackLayer() {
        	// Only a version tagged with the current layer is dropped. Calling this again after a
        	// rollback does nothing.
        	if (versionStack != null && versionStack.layer == ThinContext.this.state.contextLayer)
        		versionStack = versionStack.previousVersion;
        }
        
        /**
         * Folds the version written at the current layer into the layer below. Returns whether the
         * entry still holds a version that the parent layer must track. Callers drop the entry
         * once isEmpty() is true.
         */
        public boolean mergeLayer() {
        	if (versionStack == null) {
        		return false;
        	} else if (versionStack.previousVersion == null) {
        		versionStack.layer--;
        		return true;
        	} else {
        		ThinContext<V>.EntryVersion entry = versionStack;
        		versionStack = versionStack.previousVersion;
        		
        		// We can do a merge of the top to the previous one if their layers are adjacent
        		if (versionStack.layer == entry.layer - 1) {
        			
        			// Removing a value that only the layer below held leaves nothing to keep. The
        			// whole stack is dropped, and returning false keeps the key out of the
        			// parent's modified set.
        			if (entry.removed && versionStack.previousVersion == null) {
        				versionStack = versionStack.previousVersion;
        				return false;
        			}
        			
        			// With adjacent layers, the older version takes over the top version's value
        			// and removed flag, so one version remains for the lower layer.
        			versionStack.value = entry.value;
        			versionStack.removed = entry.removed;
        		} else {
        			// With a gap, the top version is relabelled instead of folded. For example,
        			// with versions at layers 1 and 3, merging layer 3 turns the top into layer 2
        			// and keeps layer 1 beneath it.
        			entry.layer--;
        			entry.previousVersion = versionStack;
        			versionStack = entry;
        		}
        		return true;
        	}
        }
        
        public boolean isEmpty() {
        	return versionStack == null;
        }

        @Override
        public ThinContextKey getKey() {
            return key;
        }
    }
    
    protected ThinContext<V>.ContextState getContextState() {
    	return this.state;
    }
    
    public void pushContext() {
    	state.contextLayer++;
    	state.locallyModifiedKeys.push(new HashSet<ThinContextKey>());
    }
    
    // This performs a copy of all local version stacks and returns a forked ThinContext layer above the current layer with the same data visibility.
    public ThinContext<V> forkContext() {
    	// The fork has its own data store. Putting into it while iterating this context's visible
    	// entries leaves this context unchanged.
    	ThinContext<V> forkedContext = new ThinContext(this.state.fork(), this.state.fromKey, this.state.toKey);
    	
    	for (Map.Entry<ThinContextKey, V> entry : entrySetInternal()) {
    		forkedContext.put(entry.getKey(), entry.getValue());
    	}
    	
    	// The copies were written at this context's layer. Raising both counters puts the fork one
    	// layer above, which mergeForkedContext requires, and stops popContext on the fork from
    	// discarding the copies. No new modified set is pushed, so the copied keys stay in the
    	// fork's only set and mergeForkedContext writes all of them back.
    	forkedContext.state.contextLayer++;
    	forkedContext.state.initContextLayer++;
    	
    	return forkedContext;
    }
    
    // This performs an empty copy of visible stack and returns a forked ThinContext layer above the current layer with NO data visibility.
    public ThinContext<V> forkContextEmpty() {
    	// The fork starts with no data but keeps the range bounds, correlation data, security
    	// token and root execution ID.
    	ThinContext<V> forkedContext = new ThinContext(this.state.fork(), this.state.fromKey, this.state.toKey);
    	
    	forkedContext.state.contextLayer++;
    	forkedContext.state.initContextLayer++;
    	
    	return forkedContext;
    }
    
    // This performs a copy of all local version stacks and returns a forked ThinContext layer above the current layer with the same data visibility.
    public ThinContext<V> forkContext(Function<char[], char[]> keyMapper) {
    	ThinContext<V> forkedContext = new ThinContext(this.state.fork(), this.state.fromKey, this.state.toKey);
    	
    	for (Map.Entry<ThinContextKey, V> entry : entrySetInternal()) {
    		char[] mappedKey = keyMapper.apply(entry.getKey().sourceText);
    		// A null mapping leaves the key out of the fork.
    		if (mappedKey != null)
    			forkedContext.put(new ThinContextKey(mappedKey), entry.getValue());
    	}
    	
    	// Clear the initial modification set, we'll add to it as we process the map/merge
    	forkedContext.getContextState().locallyModifiedKeys.peek().clear();
    	
    	// The copied keys were cleared from the modified set, so, unlike forkContext(),
    	// mergeForkedContext writes back only changes made after the fork.
    	forkedContext.state.contextLayer++;
    	forkedContext.state.initContextLayer++;
    	
    	return forkedContext;
    }

    public void popContext() {
    	// At or below initContextLayer nothing happens, so a view or fork cannot pop below the
    	// layer it was created at.
    	if (state.contextLayer > state.initContextLayer) {
    		// clear() must run before the layer is decremented, because rollbackLayer only drops
    		// versions tagged with the current layer.
    		clear();
    		state.contextLayer--;
    		state.locallyModifiedKeys.pop();
    	}
    }
    
    public void mergeContext() {
    	if (state.contextLayer > state.initContextLayer) {
	    	// This is the set just below the top of the modification stack, which belongs to the
	    	// layer being merged into.
	    	int parentStackIndex = state.locallyModifiedKeys.size() - 2;
	    	for (ThinContextKey key : state.locallyModifiedKeys.peek()) {
	    		ThinContext<V>.VersionedEntry entry = state.contextData.get(key);
	    		if (entry != null) {
		    		// Keys that keep a version are recorded in the parent layer's set, so a later
		    		// pop or merge of that layer sees them.
		    		if (entry.mergeLayer())
		    			state.locallyModifiedKeys.get(parentStackIndex).add(key);
		    		if (entry.isEmpty())
		    			state.contextData.remove(key);
	    		}
	    	}
	    	state.contextLayer--;
	    	state.locallyModifiedKeys.pop();
    	}
    }
    
    public void mergeContext(Function<char[], char[]> keyMapper, Map<ThinContextKey, ThinContextKey> resMap) {
    	if (state.contextLayer > state.initContextLayer) {
	    	int parentStackIndex = state.locallyModifiedKeys.size() - 2;
	    	Set<ThinContextKey> modifiedKeys = state.locallyModifiedKeys.peek();
	    	Set<String> processedKeys = new HashSet<String>();
	    	for (ThinContextKey key : modifiedKeys) {
	    		processMergeContext(key, parentStackIndex, keyMapper);
	    		processedKeys.add(key.toString());
	    	}
	    	if (resMap != null && ! resMap.isEmpty()) {
		    	for (ThinContextKey key : resMap.keySet()) {
		    		String keyString = key.toString();
		    		// resMap keys whose last character is '*' are skipped. Keys already merged
		    		// from the modified set are not processed twice. A zero-length key fails the
		    		// last-character check.
		    		if (key.sourceText[key.sourceText.length - 1] != '*' && ! processedKeys.contains(keyString))
		        		processMergeContext(key, parentStackIndex, keyMapper);
		    	}
	    	}
	    	state.contextLayer--;
	    	state.locallyModifiedKeys.pop();
    	}
    }
    
    private void processMergeContext(ThinContextKey key, int parentStackIndex, Function<char[], char[]> keyMapper) {
    	char[] mappedKeyText = keyMapper.apply(key.sourceText);
    	ThinContextKey targetKey;
    	
    	// A null mapping discards the source's change at this layer instead of moving it.
    	if (mappedKeyText == null)
    		targetKey = null;
    	else
    		targetKey = new ThinContextKey(mappedKeyText);
    	
        // For a resMap key that was not changed at this layer, the top version comes from a lower
        // layer. Its value is still copied to the target, and rollbackLayer leaves the source as
        // it is.
        ThinContext<V>.VersionedEntry sourceEntry = state.contextData.get(key);
        
        if (targetKey != null) {
			ThinContext<V>.VersionedEntry targetEntry = state.contextData.get(targetKey);
			// When the key maps onto itself, this is an ordinary mergeLayer.
			if (key.equals(targetKey) && targetEntry != null) {
				// If the keys are the same and we have a value to work with, pass all processing up to the targetKey handler
	    		if (targetEntry.mergeLayer())
	    			state.locallyModifiedKeys.get(parentStackIndex).add(key);
	    		if (targetEntry.isEmpty())
	    			state.contextData.remove(key);
			} else if (targetEntry == null) {
				if (sourceEntry != null) {
		        	if (sourceEntry.versionStack.removed == false) {
		        		// Copy forward the value
		        		targetEntry = new VersionedEntry(targetKey, sourceEntry.getValue());
		        		// The copy is created at the current layer and merged straight down, so it
		        		// lands in the parent layer.
		        		state.contextData.put(targetKey, targetEntry);
		        		targetEntry.mergeLayer();
		        		state.locallyModifiedKeys.get(parentStackIndex).add(targetKey);
		        		
		        		// The source then loses its version at this layer, so the change survives
		        		// only under the target key.
		        		sourceEntry.rollbackLayer();
		        		if (sourceEntry.isEmpty())
		        			state.contextData.remove(key);
		        	} else {
		        		sourceEntry.rollbackLayer();
			    		if (sourceEntry.isEmpty())
			    			state.contextData.remove(key);
		        	}
				}
			} else if (sourceEntry != null) {
	        	if (sourceEntry.versionStack.removed) {
	        		// A removal reaches the target as a marker at this layer and is then merged
	        		// down, like a write.
	        		targetEntry.removeValue(false);
	    			sourceEntry.rollbackLayer();
	        		
		    		if (targetEntry.mergeLayer())
		    			state.locallyModifiedKeys.get(parentStackIndex).add(targetKey);
		    		if (sourceEntry.isEmpty())
		    			state.contextData.remove(key);
		    		if (targetEntry.isEmpty())
		    			state.contextData.remove(targetKey);
	        	} else {
	        		targetEntry.setValue(sourceEntry.getValue(), false);
	    			sourceEntry.rollbackLayer();
	        		
		    		if (targetEntry.mergeLayer())
		    			state.locallyModifiedKeys.get(parentStackIndex).add(targetKey);
		    		if (sourceEntry.isEmpty())
		    			state.contextData.remove(key);
		    		if (targetEntry.isEmpty())
		    			state.contextData.remove(targetKey);
	        	}
			}
        } else {
        	if (sourceEntry != null) {
    			sourceEntry.rollbackLayer();
	    		if (sourceEntry.isEmpty())
	    			state.contextData.remove(key);
        	}
        }
    }
    
    public void mergeForkedContext(ThinContext<V> forkedContext) {
    	mergeForkedContext(forkedContext, IdentityKeyMapper);
    }
    
    public void mergeForkedContext(ThinContext<V> forkedContext, Function<char[], char[]> keyMapper) {
    	ThinContext<V>.ContextState forkedState = forkedContext.getContextState();
    	
    	// The fork must be exactly one layer above this context. This holds only while no push
    	// made on this context since the fork is left unmerged.
    	if (forkedState.contextLayer != state.contextLayer + 1)
    		throw new IllegalStateException("Provided context for joining was not in the expected layer relative to this context");
    	
    	// Just push a new context layer and pull in the data from the forked context, then merge it so we're collapsed back to our current layer
    	pushContext();
    	// First we'll map over any modified keys
    	for (ThinContextKey key : forkedState.locallyModifiedKeys.peek()) {
    		// Each key the fork changed is replayed as a put or remove at a fresh layer, and
    		// mergeContext then folds that layer into the current one. A key the fork no longer
    		// holds, or holds as removed, becomes a removal.
    		char[] mappedKeyText = keyMapper.apply(key.sourceText);
    		if (mappedKeyText != null) {
	    		ThinContextKey mappedKey = new ThinContextKey(mappedKeyText);
	    		ThinContext<V>.VersionedEntry entry = forkedState.contextData.get(key);
	    		if (entry == null || entry.versionStack.removed)
	    			remove(mappedKey);
	    		else
	    			put(mappedKey, entry.getValue());
    		}
    	}
    	mergeContext();
    	
		// Both flags only carry a true from the fork. A false in the fork never clears them here.
		if (forkedState.interrupted)
			state.interrupted = true;
		
		if (forkedState.singleStepEnabled)
			state.singleStepEnabled = true;
    }
    
    // Returns a view of the contextData sub-map (marked points) that are available for input/output based on the current context active range settings.
    private SortedMap<ThinContextKey, ThinContext<V>.VersionedEntry> getContextDataView() {
    	
    	// There are 4 conditions to deal with. Both null, toKey null, fromKey null and both non-null
    	
    	if (state.toKey == null && state.fromKey == null) {
    		return state.contextData;
    	} else if (state.toKey != null && state.fromKey == null) {
    		return state.contextData.headMap(state.toKey);
    	} else if (state.toKey == null && state.fromKey != null) {
    		return state.contextData.tailMap(state.fromKey);
    	} else { 
    		// subMap throws IllegalArgumentException when fromKey sorts after toKey. toKey is
    		// excluded and fromKey included, as in headMap and tailMap.
    		return state.contextData.subMap(state.fromKey, state.toKey);
    	}
    }
    
    // Returns the size of the currently accessible context space
    private int getContextDataSize() {
    	// Counts by iterating visible keys, so size() takes linear time and skips removal markers.
    	int size = 0;
    	for (ThinContextKey key : keySetInternal())
    		size++;
    	return size;
    }
    
	@Override
	public void clear() {
		// Rolls back only changes made at the current layer, for keys in the whole store
		// regardless of this view's bounds. Values from lower layers stay visible afterwards. The
		// modified set is not emptied, but a repeated call does nothing, because rollbackLayer
		// only drops current-layer versions.
		for (ThinContextKey key : state.locallyModifiedKeys.peek()) {
			ThinContext<V>.VersionedEntry entry = state.contextData.get(key);
			if (entry != null)
				entry.rollbackLayer();
			if (entry == null || entry.isEmpty())
				state.contextData.remove(key);
		}
	}
	
	public void clear(Set<String> ignoreAbort) {
		// Keys whose string form starts with any entry of ignoreAbort keep their changes. A null
		// set rolls back everything, as clear() does.
		main: for (ThinContextKey key : state.locallyModifiedKeys.peek()) {
			if (ignoreAbort != null && ignoreAbort.contains(key.toString()))
				continue main;
			if (ignoreAbort != null) {
				boolean currentFound = false;
				for (String s : ignoreAbort) {
					if (key.toString().startsWith(s)) {
						currentFound = true;
						break;
					}
				}
				if (currentFound)
					continue main;
			}
			ThinContext<V>.VersionedEntry entry = state.contextData.get(key);
			if (entry != null)
				entry.rollbackLayer();
			if (entry == null || entry.isEmpty())
				state.contextData.remove(key);
		}
	}
    
	@Override
    public boolean containsKey(Object key) {
		// Any key object is matched by its toString() form, and a null key throws
		// NullPointerException.
		return containsKey(new ThinContextKey(key.toString().toCharArray()));
    }
	
    private boolean containsKey(ThinContextKey key) {
    	ThinContext<V>.VersionedEntry entry = getContextDataView().get(key);
    	if (entry != null)
    		return entry.valueExists();
    	return false;
    }

	@Override
    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException();
	}

	@Override
    public V get(Object key) {
    	// Returns null for absent keys, removed keys and keys stored with a null value alike.
    	ThinContext<V>.VersionedEntry entry = getContextDataView().get(new ThinContextKey(key.toString()));
    	if (entry != null)
    		return entry.getValue();
    	return null;
	}

	@Override
    public boolean isEmpty() {
		return keySetInternal().isEmpty();
	}
	
    private V put(ThinContextKey tcKey, V value) {
    	// The lookup goes through the range view. An existing entry gets a new or overwritten
    	// version, and a new entry starts at the current layer. In both cases the key is recorded
    	// in the current layer's set.
    	ThinContext<V>.VersionedEntry entry = getContextDataView().get(tcKey);
    	if (entry != null) {
    		entry.setValue(value, true);
    	} else {
	    	entry = new VersionedEntry(tcKey, value);
	    	state.locallyModifiedKeys.peek().add(tcKey);
    		state.contextData.put(tcKey, entry);
    	}
    	return value;
    }
    
	@Override
    public V put(String key, V value) {
		return put(new ThinContextKey(key), value);
    }

	@Override
    public void putAll(Map<? extends String, ? extends V> m) {
		for (Map.Entry<? extends String, ? extends V> entry : m.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
    public V remove(Object key) {
    	return remove(new ThinContextKey(key.toString()));
    }
    
    private V remove(ThinContextKey key) {
    	// Looks up the full store, not the range view.
    	ThinContext<V>.VersionedEntry entry = state.contextData.get(key);
    	if (entry == null)
    		return null;
		V val = entry.removeValue(true);
    	if (entry.isEmpty())
    		state.contextData.remove(key);
    	return val;
    }

	@Override
    public int size() {
    	return getContextDataSize();
    }
	
	@Override
    public Comparator<? super String> comparator() {
        // Compares keys of any type through their toString() form, building a ThinContextKey for
        // each side on every call.
        return ArrayAwareComparator;
    }
    
    private class ContextEntryIterator implements Iterator<Entry<ThinContextKey, V>> {
    	
    	Iterator<Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry>> entrySetIterator;
    	
    	Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry> next = null;
    	
    	public ContextEntryIterator() {
    		entrySetIterator = getContextDataView().entrySet().iterator();
    		loadNextAvailableEntry();
    	}
    	
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		// We don't support mutation of entry here, however we do require calls to have do a pair-wise hasNext, next 
		// to provide meaningful results but not throw exceptions. Lastly, we ensure that all next values provided across
		// this instance of the iterator are T/T-1 if they realistically exist in the map, with T being the current, present
		// version.
		@Override
		public Entry<ThinContextKey, V> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry> requestedNext = next;
			loadNextAvailableEntry();
			// Returns the live VersionedEntry. Its value is read when asked for, and its
			// setValue(V) throws UnsupportedOperationException.
			return requestedNext.getValue();
		}
		
		private void loadNextAvailableEntry() {
			next = null;
			while (entrySetIterator.hasNext()) {
				Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry> maybeNext = entrySetIterator.next();
				// Keys whose top version is a removal marker are skipped. The next visible entry
				// is fetched ahead, so hasNext() stays cheap.
				if (containsKey(maybeNext.getKey())) {
					next = maybeNext;
					break;
				}
			}
		}
    }
    
    private class ContextEntryIteratorStringConv implements Iterator<Entry<String, V>> {
    	
    	Iterator<Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry>> entrySetIterator;
    	
    	Map.Entry<String, V> next = null;
    	
    	public ContextEntryIteratorStringConv() {
    		entrySetIterator = getContextDataView().entrySet().iterator();
    		loadNextAvailableEntry();
    	}
    	
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		// We don't support mutation of entry here, however we do require calls to have do a pair-wise hasNext, next 
		// to provide meaningful results but not throw exceptions. Lastly, we ensure that all next values provided across
		// this instance of the iterator are T/T-1 if they realistically exist in the map, with T being the current, present
		// version.
		@Override
		public Entry<String, V> next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Map.Entry<String, V> requestedNext = next;
			loadNextAvailableEntry();
			return requestedNext;
		}
		
		private void loadNextAvailableEntry() {
			next = null;
			while (entrySetIterator.hasNext()) {
				Map.Entry<ThinContextKey, ThinContext<V>.VersionedEntry> maybeNext = entrySetIterator.next();
				if (containsKey(maybeNext.getKey())) {
					// The value is copied into a SimpleEntry when fetched, so setValue on it
					// changes only this copy.
					next = new AbstractMap.SimpleEntry<String, V>(maybeNext.getKey().toString(), maybeNext.getValue().getValue());
					break;
				}
			}
		}
    }
    
    // This needs to be a 1:1 clone of
    // entrySetInternal() using SimpleEntry
	@Override
	@SuppressWarnings(value="unchecked")
    public Set<Entry<String, V>> entrySet() {
		return new AbstractSet<Map.Entry<String, V>>() {
			@Override
			public Iterator<Map.Entry<String, V>> iterator() {
				return new ContextEntryIteratorStringConv();
			}
			
			@Override
			public int size() {
				return getContextDataSize();
			}
			
			@Override
			public boolean isEmpty() {
				return ! iterator().hasNext();
			}
		};
	}
	
	// This needs to be a 1:1 clone of
	// entrySet() using VersionedEntry
	private Set<Map.Entry<ThinContextKey, V>> entrySetInternal() {
		return new AbstractSet<Map.Entry<ThinContextKey, V>>() {
			@Override
			public Iterator<Map.Entry<ThinContextKey, V>> iterator() {
				return new ContextEntryIterator();
			}
			
			@Override
			public int size() {
				return getContextDataSize();
			}
			
			@Override
			public boolean isEmpty() {
				return ! iterator().hasNext();
			}
		};
	}

	@Override
    public String firstKey() {
		// Returns null instead of throwing NoSuchElementException when nothing is visible.
		// containsKey applies the range bounds during the walk.
		if (isEmpty())
			return null;
		for (ThinContextKey key : state.contextData.keySet()) {
			if (containsKey(key))
				return key.toString();
		}
		return null;
	}

	@Override
    public SortedMap<String, V> headMap(String toKey) {
        // The new bounds replace this instance's bounds rather than narrowing them, so a headMap
        // of a tailMap view has no lower bound. A view has its own layer counter but shares the
        // modification stack, so pushes and pops must be balanced on the same instance.
        return new ThinContext(this.state, null, new ThinContextKey(toKey));
	}
	
	private class ContextKeyIterator implements Iterator<ThinContextKey> {
    	
		Set<ThinContextKey> keySet;
    	Iterator<ThinContextKey> keySetIterator;
    	
    	ThinContextKey next = null;
    	
    	public ContextKeyIterator() {
    		keySet = getContextDataView().keySet();
    		keySetIterator = keySet.iterator();
    		loadNextAvailableKey();
    	}
    	
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		// We don't support mutation of entry here, however we do require calls to have do a pair-wise hasNext, next 
		// to provide meaningful results but not throw exceptions. Lastly, we ensure that all next values provided across
		// this instance of the iterator are T/T-1 if they realistically exist in the map, with T being the current, present
		// version.
		@Override
		public ThinContextKey next() {
			if (!hasNext())
				throw new NoSuchElementException();
			ThinContextKey thisNext = next;
			loadNextAvailableKey();
			return thisNext;
		}
		
		private void loadNextAvailableKey() {
			next = null;
			while (keySetIterator.hasNext()) {
				ThinContextKey maybeNext = keySetIterator.next();
				if (containsKey(maybeNext)) {
					next = maybeNext;
					break;
				}
			}
		}
    }
	
	private class ContextKeyIteratorStringConv implements Iterator<String> {
    	
		Set<ThinContextKey> keySet;
    	Iterator<ThinContextKey> keySetIterator;
    	
    	String next = null;
    	
    	public ContextKeyIteratorStringConv() {
    		keySet = getContextDataView().keySet();
    		keySetIterator = keySet.iterator();
    		loadNextAvailableKey();
    	}
    	
		@Override
		public boolean hasNext() {
			return next != null;
		}
		
		// We don't support mutation of entry here, however we do require calls to have do a pair-wise hasNext, next 
		// to provide meaningful results but not throw exceptions. Lastly, we ensure that all next values provided across
		// this instance of the iterator are T/T-1 if they realistically exist in the map, with T being the current, present
		// version.
		@Override
		public String next() {
			if (!hasNext())
				throw new NoSuchElementException();
			String thisNext = next;
			loadNextAvailableKey();
			return thisNext;
		}
		
		private void loadNextAvailableKey() {
			next = null;
			while (keySetIterator.hasNext()) {
				ThinContextKey maybeNext = keySetIterator.next();
				if (containsKey(maybeNext)) {
					next = maybeNext.toString();
					break;
				}
			}
		}
    }

	@Override
    public Set<String> keySet() {
    	
		return new AbstractSet<String>() {
			@Override
			public Iterator<String> iterator() {
				return new ContextKeyIteratorStringConv();
			}
			
			@Override
			public int size() {
				return getContextDataSize();
			}
			
			@Override
			public boolean isEmpty() {
				return ! iterator().hasNext();
			}
		};
	}
	
	private Set<ThinContextKey> keySetInternal() {
		return new AbstractSet<ThinContextKey>() {
			@Override
			public Iterator<ThinContextKey> iterator() {
				return new ContextKeyIterator();
			}
			
			@Override
			public int size() {
				return getContextDataSize();
			}
			
			@Override
			public boolean isEmpty() {
				return ! iterator().hasNext();
			}
		};
	}

	@Override
    public String lastKey() {
    	ThinContextKey lastKey = null;
		SortedMap<ThinContextKey, ThinContext<V>.VersionedEntry> restrictedView = getContextDataView();
		// Walks backward, each step dropping the last key via headMap until a visible one is
		// found. With keys a, b and c where c is removed, the second step returns "b". The number
		// of steps is bounded by the store size.
		for (int i = 0; i < state.contextData.size(); i++) {
    		lastKey = restrictedView.isEmpty() ? null : restrictedView.lastKey();
    		if (lastKey == null)
    			break;
			else if (containsKey(lastKey))
				break;
			restrictedView = restrictedView.headMap(lastKey);
    	}
    	// Returns null when nothing is visible.
    	return lastKey != null && containsKey(lastKey) ? lastKey.toString() : null;
	}

	@Override
    public SortedMap<String, V> subMap(String fromKey, String toKey) {
        return new ThinContext(this.state, new ThinContextKey(fromKey), new ThinContextKey(toKey));
	}

	@Override
    public SortedMap<String, V> tailMap(String fromKey) {
        return new ThinContext(this.state, new ThinContextKey(fromKey), null);
	}

	@Override
    public Collection<V> values() {
        throw new UnsupportedOperationException();
	}
	
    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder("{");
    	Iterator<Map.Entry<String, V>> entryIterator = entrySet().iterator();
    	
    	while (entryIterator.hasNext()) {
    		Map.Entry<String, V> entry = entryIterator.next();
    		sb.append(entry.getKey()).append("=");
    		if (entry.getValue() == null) {
    			sb.append("null");
    		} else {
    			sb.append(entry.getValue().toString());
    		}
    		
    		if (entryIterator.hasNext())
    			sb.append(", ");
    	}
    	
    	return sb.append("}").toString();
    }
    
    // Setter and Getter methods for tracking the Consumer Information (Execution ID, Correlation ID, Security Token)
    
    public void setCorrelationId(String correlationId) {
    	state.correlationId = correlationId;
    }
    
    public String getCorrelationId() {
    	return state.correlationId;
    }
    
    public void setSecurityToken(TxTrustedAuthToken securityToken) {
    	state.securityToken = securityToken;
    }
    
    public TxTrustedAuthToken getSecurityToken() {
    	return state.securityToken;
    }
	
    public void setIdentifier(ContextTracker.Identifier identifier) {
    	state.identifier = identifier;
    }
    
    public ContextTracker.Identifier getIdentifier() {
    	return state.identifier;
    }
    
    public String popCurrentList() {
    	// A missing or empty stack yields "" rather than an exception.
    	if (state.currentListStack == null || state.currentListStack.empty())
    		return "";
    	else
    		return state.currentListStack.pop();
    }
    
    public void pushCurrentList(String currentList) {
    	// The stack is created lazily. One created here on a view is not seen by the context the
    	// view was cloned from.
    	if (state.currentListStack == null)
    		state.currentListStack = new Stack<String>();
    	state.currentListStack.push(currentList);
    }
    
    public String peekCurrentList() {
    	if (state.currentListStack == null || state.currentListStack.empty())
    		return "";
    	else
    		return state.currentListStack.peek();
    }
    
    public void setLogger(LoggerWithContextIdentifier logger) {
    	// The logger must be non-null. It is bound to this instance, and views get their own copy.
    	logger.setCurrentContext(this);
    	state.logger = logger;
    }
    
    public LoggerWithContextIdentifier getLogger() {
    	return state.logger;
    }
    
    public String getExecutionId() {
    	return state.executionId;
    }
    
    public String getRootExecId() {
    	return state.rootExecId;
    }
    
	public void setInterrupted() {
		state.interrupted = true;
	}
	
	public boolean getInterrupted() {
		return state.interrupted;
	}
    
	public void setSingleStepEnabled(boolean singleStepEnabled) {
		state.singleStepEnabled = singleStepEnabled;	
	}
	
	public boolean getSingleStepEnabled() {
		return state.singleStepEnabled;
	}
	
}
