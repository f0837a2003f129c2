/*
 * Wraps an SLF4J logger so that logging calls tied to a tracked identifier first fill the thread's
 * MDC with request data, then clear it once the message has been written. Each call goes to
 * whichever logger is on top of an internal stack at the moment of logging, so callers can push a
 * temporary delegate and pop it afterwards. Every log method hands a lambda to execute, which
 * copies the ContextTracker map for the identifier into the MDC, adds fields of the current
 * ThinContext chosen by MdcFilter mappings, runs the lambda, and then clears the MDC. The enabled
 * checks and getName go straight to the top logger without touching the MDC.
 */
package com.norsarel.tx.apitoolkit.logging;

import com.norsarel.tx.apitoolkit.MdcFilter;
import com.norsarel.tx.apitoolkit.ThinContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

public class LoggerWithContextIdentifier implements Logger{
	/**
	 * Delegates, most recent on top; every log and query method reads the top with peek at call
	 * time, so at least one logger must stay on the stack, since Stack.peek on an empty stack
	 * throws EmptyStackException.
	 */
	private Stack<Logger> loggerStack = new Stack<>();
	/**
	 * Default identifier used by the Logger interface methods; when it is null, execute only runs
	 * the log call and leaves the MDC untouched.
	 */
	ContextTracker.Identifier identifier;
	/**
	 * Source of extra MDC fields; when null, only the ContextTracker map is copied and the
	 * MdcFilter step is skipped.
	 */
	ThinContext currentContext;
	public ThinContext getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(ThinContext currentContext) {
		this.currentContext = currentContext;
	}

	/**
	 * Starts the stack with the given logger, which stays at the bottom and serves all calls until
	 * another logger is pushed.
	 */
	public LoggerWithContextIdentifier(Logger logger, ContextTracker.Identifier identifier) {
		this.loggerStack.push(logger);
		this.identifier = identifier;
	}
	
	/**
	 * Removes and returns the top delegate, or null when there is none; popping the last one
	 * leaves later log calls with nothing to peek at.
	 */
	public Logger pop() {
		if (loggerStack != null && !loggerStack.empty()) {
			return loggerStack.pop();
		}
		return null;
	}

	/**
	 * Returns the current delegate without removing it, or null on an empty stack.
	 */
	public Logger peek() {
		if (loggerStack != null && !loggerStack.empty()) {
			return loggerStack.peek();
		}
		return null;
	}
	/**
	 * Returns this wrapper rather than the pushed logger, so callers can keep logging through the
	 * wrapper and reach the new delegate.
	 */
	public Logger push(Logger logger) {
		if (loggerStack == null) {
			loggerStack = new Stack<>();
		}
		loggerStack.push(logger);
		return this;
	
	}
	
	/**
	 * Leaves identifier null, so the interface methods log without MDC enrichment; the overloads
	 * that take an identifier can still supply one per call.
	 */
	public LoggerWithContextIdentifier(Logger logger) {
		this.loggerStack.push(logger);
	}
	
	public ContextTracker.Identifier getIdentifier() {
		return identifier;
	}

	/**
	 * Uses the identifier field; the overloads further down pass their own identifier through the
	 * two-argument form instead.
	 */
	private void execute(Supplier<Boolean> executeLog) {
		execute(identifier, executeLog);
	}
	/**
	 * The supplier's Boolean result is ignored; it only wraps the delegate call so that the MDC
	 * can be set up before it runs and cleared after it.
	 */
	private void execute(ContextTracker.Identifier identifier, Supplier<Boolean> executeLog) {
		// All three checks must pass before the MDC is changed: a non-null identifier, a non-blank
		// toString, and a context registered under it in ContextTracker; otherwise the else branch
		// logs with the MDC as it already is.
		if (identifier != null 
				&& !StringUtils.isBlank(identifier.toString())
				&& ContextTracker.getContext(identifier) != null) {
			// The tracker map is copied key for key, so its keys become MDC keys unchanged.
			for (Entry<String, String> entry : ContextTracker.getContext(identifier).entrySet()) {
				MDC.put(entry.getKey(), entry.getValue());
			}
			if (currentContext != null) {
				// Root-path mappings form the base; each entry maps a context key (the map key) to
				// the MDC key it is written under (the map value).
				Map<String, String> mdcListFilter = MdcFilter.getMappings("/", "list");
				Map<String, String> mdcSpecificListFilter = MdcFilter.getMappings( ContextTracker.getContext(identifier).get("requestPath"), "list");
				// Mappings for the request's own path are merged over the root ones, so if both
				// define the same context key, the path-specific MDC name wins.
				mdcListFilter.putAll(mdcSpecificListFilter);
				if (mdcListFilter != null) {
					for (Entry<String, String> ent : mdcListFilter.entrySet()) {
						// An exact key takes precedence: when the context holds the key itself,
						// only its value is used and nested entries under that key are ignored,
						// and a null value adds nothing.
						if (currentContext.containsKey(ent.getKey())) {
							try {
								if (currentContext.get(ent.getKey()) != null) {
									MDC.put(ent.getValue(), currentContext.get(ent.getKey()).toString());
								}
							}catch(Exception e) {
								// Reports through the top delegate directly rather than through
								// execute, so a failing toString does not re-enter the MDC setup;
								// the remaining mappings are still processed.
								loggerStack.peek().error("Could not add field to MDC context "+ ent.getKey(), e);
							}
						} else if(!currentContext.subMap(ent.getKey()+".", ent.getKey()+"." +Character.MAX_VALUE).isEmpty()
								|| !currentContext.subMap(ent.getKey() + "#", ent.getKey()+ "#" +Character.MAX_VALUE).isEmpty() ) {
							// gather all nested entries whose keys start with "<key>." or "<key>#"
							List<String> arrayToAdd = new ArrayList<>();
							// The subMap ranges from "key." to "key." followed by
							// Character.MAX_VALUE, which selects the keys that begin with "key."
							// (dotted object fields); the next line does the same for "key#" array
							// elements.
							Map<String, Object> objectFields = currentContext.subMap(ent.getKey()+".", ent.getKey()+"." +Character.MAX_VALUE);
							Map<String, Object> arrayFields = currentContext.subMap(ent.getKey()+"#", ent.getKey()+ "#" + Character.MAX_VALUE);
							// A TreeMap sorts the merged entries by full key, and '#' sorts before
							// '.', so array elements come before object fields. For example, with
							// key "order", "order.id"=5 and "order#0"="a", this yields the list
							// [order#0=a, order.id=5].
							Map<String,Object> newMap = new TreeMap<>();
							newMap.putAll(objectFields);
							newMap.putAll(arrayFields);
							for (Entry<String, Object> fieldEnt : newMap.entrySet()) {
								try {
									if (fieldEnt.getValue() != null) {
										// Entries keep their full context key as the label, and a
										// null value is left out of the list instead of being
										// written as "null".
										arrayToAdd.add(fieldEnt.getKey() + "=" + fieldEnt.getValue().toString());
									}
								}catch(Exception e) {
									loggerStack.peek().error("Could not add field to MDC context "+ ent.getKey(), e);
								}
							}
						
							// The whole gathered list is stored as one MDC value in its
							// List.toString form, under the MDC name from the mapping.
							MDC.put(ent.getValue(), arrayToAdd.toString());
						}
						
					}
				}
				// Published even when no mapping matched, so every record that has a
				// currentContext carries the name reported by peekCurrentList.
				MDC.put("currentListName", currentContext.peekCurrentList());
			}
			// The log call runs while the MDC holds the values put above, so the logging backend
			// can include them in this record.
			executeLog.get();
			// Clears the thread's entire MDC, including keys that were set before execute ran, so
			// nothing put here carries over to later log calls on the same thread.
			MDC.clear();
		} else {
			// No tracked context: the record is written with whatever MDC the thread already has,
			// and nothing is cleared.
			executeLog.get();
		}
	}

	@Override
	public String getName() {
		// Reports the name of the current top delegate, so the answer can change after a push or
		// pop.
		return loggerStack.peek().getName();
	}

  @Override
	public boolean isTraceEnabled() {
		// Enabled checks ask the top delegate directly and never touch the MDC, so callers can
		// guard costly message building without triggering context setup.
		return loggerStack.peek().isTraceEnabled();
	}

	@Override
	public void trace(String msg) {
		// The delegate is looked up inside the lambda, so the logger on top when execute runs the
		// supplier is the one that writes the record.
		execute(() -> { loggerStack.peek().trace(msg);return true;});

	}

	@Override
	public void trace(String format, Object arg) {
		execute(() -> { loggerStack.peek().trace(format, arg);return true;});

	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().trace(format, arg1, arg2);return true;});

	}

  @Override
	public void trace(String format, Object... arguments) {
		// The varargs array is passed as is, keeping SLF4J's handling of a trailing Throwable in
		// the arguments.
		execute(() -> { loggerStack.peek().trace(format, arguments);return true;});
	}

	@Override
	public void trace(String msg, Throwable t) {
		execute(() -> { loggerStack.peek().trace(msg, t);return true;});

	}

	@Override
	public boolean isTraceEnabled(Marker marker) {
		// Marker variants follow the same pattern, with the marker passed through to the delegate
		// unchanged.
		return loggerStack.peek().isTraceEnabled(marker);
	}

    @Override
	public void trace(Marker marker, String msg) {
		execute(() -> { loggerStack.peek().trace(marker, msg);return true;});
	}

    @Override
	public void trace(Marker marker, String format, Object arg) {
		execute(() -> { loggerStack.peek().trace(marker, format, arg);return true;});

	}

  @Override
	public void trace(Marker marker, String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().trace(marker, format, arg1, arg2);return true;});
	}

  @Override
	public void trace(Marker marker, String format, Object... argArray) {
		execute(() -> { loggerStack.peek().trace(marker, format, argArray);return true;});

	}

  @Override
	public void trace(Marker marker, String msg, Throwable t) {
		execute(() -> { loggerStack.peek().trace(marker, msg, t);return true;});

	}

  @Override
	public boolean isDebugEnabled() {
		return loggerStack.peek().isDebugEnabled();
	}

  @Override
	public void debug(String msg) {
		execute(() -> { loggerStack.peek().debug(msg);return true;});

	}

	@Override
	public void debug(String format, Object arg) {
		execute(() -> { loggerStack.peek().debug(format, arg);return true;});
	}

  @Override
	public void debug(String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().debug(format, arg1, arg2);return true;});

	}

  @Override
	public void debug(String format, Object... arguments) {
		execute(() -> { loggerStack.peek().debug(format, arguments);return true;});

	}

  @Override
	public void debug(String msg, Throwable t) {
		execute(() -> { loggerStack.peek().debug(msg, t);return true;});

	}

  @Override
	public boolean isDebugEnabled(Marker marker) {
		return loggerStack.peek().isDebugEnabled(marker);
	}

  @Override
	public void debug(Marker marker, String msg) {
		execute(() -> { loggerStack.peek().debug(marker, msg);return true;});
	}

  @Override
	public void debug(Marker marker, String format, Object arg) {
		execute(() -> { loggerStack.peek().debug(marker, format, arg);return true;});

	}

  @Override
	public void debug(Marker marker, String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().debug(marker, format, arg1, arg2);return true;});

	}

  @Override
	public void debug(Marker marker, String format, Object... arguments) {
		execute(() -> { loggerStack.peek().debug(marker, format, arguments);return true;});
	}

  @Override
	public void debug(Marker marker, String msg, Throwable t) {
		execute(() -> { loggerStack.peek().debug(marker, msg, t);return true;});
	}

  @Override
	public boolean isInfoEnabled() {
		return loggerStack.peek().isInfoEnabled();
	}

  @Override
	public void info(String msg) {
		execute(() -> { loggerStack.peek().info(msg);return true;});
	}

  @Override
	public void info(String format, Object arg) {
		execute(() -> { loggerStack.peek().info(format, arg);return true;});
	}

  @Override
	public void info(String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().info(format, arg1, arg2);return true;});
	}

  @Override
	public void info(String format, Object... arguments) {
		execute(() -> { loggerStack.peek().info(format, arguments);return true;});
	}

  @Override
	public void info(String msg, Throwable t) {
		execute(() -> { loggerStack.peek().info(msg, t);return true;});
	}

  @Override
	public boolean isInfoEnabled(Marker marker) {
		return loggerStack.peek().isInfoEnabled(marker);
	}

  @Override
	public void info(Marker marker, String msg) {
		execute(() -> { loggerStack.peek().info(marker, msg);return true;});
	}

  @Override
	public void info(Marker marker, String format, Object arg) {
		execute(() -> { loggerStack.peek().info(marker, format, arg);return true;});
	}

  @Override
	public void info(Marker marker, String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().info(marker, format, arg1, arg2);return true;});
	}

  @Override
	public void info(Marker marker, String format, Object... arguments) {
		execute(() -> { loggerStack.peek().info(marker, format, arguments);return true;});
	}

  @Override
	public void info(Marker marker, String msg, Throwable t) {
		execute(() -> { loggerStack.peek().info(marker, msg, t);return true;});
	}

  @Override
	public boolean isWarnEnabled() {
		return loggerStack.peek().isWarnEnabled();
	}

  @Override
	public void warn(String msg) {
		execute(() -> { loggerStack.peek().warn(msg);return true;});
	}

  @Override
	public void warn(String format, Object arg) {
		execute(() -> { loggerStack.peek().warn(format, arg);return true;});
	}

  @Override
	public void warn(String format, Object... arguments) {
		execute(() -> { loggerStack.peek().warn(format, arguments);return true;});
	}

  @Override
	public void warn(String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().warn(format, arg1, arg2);return true;});
	}

  @Override
	public void warn(String msg, Throwable t) {
		execute(() -> { loggerStack.peek().warn(msg, t);return true;});
	}

  @Override
	public boolean isWarnEnabled(Marker marker) {
		return loggerStack.peek().isWarnEnabled(marker);
	}

  @Override
	public void warn(Marker marker, String msg) {
		execute(() -> { loggerStack.peek().warn(marker, msg);return true;});
	}

  @Override
	public void warn(Marker marker, String format, Object arg) {
		execute(() -> { loggerStack.peek().warn(marker, format, arg);return true;});
	}

  @Override
	public void warn(Marker marker, String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().warn(marker, format, arg1, arg2);return true;});
	}

  @Override
	public void warn(Marker marker, String format, Object... arguments) {
		execute(() -> { loggerStack.peek().warn(marker, format, arguments);return true;});
	}

  @Override
	public void warn(Marker marker, String msg, Throwable t) {
		execute(() -> { loggerStack.peek().warn(marker, msg, t);return true;});
	}

  @Override
	public boolean isErrorEnabled() {
		return loggerStack.peek().isErrorEnabled();
	}

  @Override
	public void error(String msg) {
		execute(() -> { loggerStack.peek().error(msg);return true;});
	}

  @Override
	public void error(String format, Object arg) {
		execute(() -> { loggerStack.peek().error(format, arg);return true;});
	}

  @Override
	public void error(String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().error(format, arg1, arg2);return true;});
	}

  @Override
	public void error(String format, Object... arguments) {
		execute(() -> { loggerStack.peek().error(format, arguments);return true;});
	}

  @Override
	public void error(String msg, Throwable t) {
		execute(() -> { loggerStack.peek().error(msg, t);return true;});
	}

  @Override
	public boolean isErrorEnabled(Marker marker) {
		return loggerStack.peek().isErrorEnabled(marker);
	}

  @Override
	public void error(Marker marker, String msg) {
		execute(() -> { loggerStack.peek().error(marker, msg);return true;});
	}

  @Override
	public void error(Marker marker, String format, Object arg) {
		execute(() -> { loggerStack.peek().error(marker, format, arg);return true;});
	}

  @Override
	public void error(Marker marker, String format, Object arg1, Object arg2) {
		execute(() -> { loggerStack.peek().error(marker, format, arg1, arg2);return true;});
	}

  @Override
	public void error(Marker marker, String format, Object... arguments) {
		execute(() -> { loggerStack.peek().error(marker, format, arguments);return true;});
	}

  @Override
	public void error(Marker marker, String msg, Throwable t) {
		execute(() -> { loggerStack.peek().error(marker, msg, t);return true;});
	}

	/**
	 * Overloads that take an identifier use it for this one call only; the identifier field is not
	 * changed, and currentContext still comes from the field.
	 */
	public void trace(ContextTracker.Identifier identifier, String msg) {
		execute(identifier, () -> { loggerStack.peek().trace(msg);return true;});

	}

	public void trace(ContextTracker.Identifier identifier, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().trace(format, arg);return true;});

	}

	public void trace(ContextTracker.Identifier identifier, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().trace(format, arg1, arg2);return true;});

	}

  /**
   * Passing null or an identifier without a tracked context logs straight through to the top
   * delegate, as with the plain interface methods.
   */
  public void trace(ContextTracker.Identifier identifier, String format, Object... arguments) {
  	execute(identifier, () -> { loggerStack.peek().trace(format, arguments);return true;});

  }

	public void trace(ContextTracker.Identifier identifier, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().trace(msg, t);return true;});

	}

  public void trace(ContextTracker.Identifier identifier, Marker marker, String msg) {
  	execute(identifier, () -> { loggerStack.peek().trace(marker, msg);return true;});

  }

  public void trace(ContextTracker.Identifier identifier, Marker marker, String format, Object arg) {
  	execute(identifier, () -> { loggerStack.peek().trace(marker, format, arg);return true;});

  }

  public void trace(ContextTracker.Identifier identifier, Marker marker, String format, Object arg1, Object arg2) {
  	execute(identifier, () -> { loggerStack.peek().trace(marker, format, arg1, arg2);return true;});

  }

  public void trace(ContextTracker.Identifier identifier, Marker marker, String format, Object... argArray) {
  	execute(identifier, () -> { loggerStack.peek().trace(marker, format, argArray);return true;});

  }

  public void trace(ContextTracker.Identifier identifier, Marker marker, String msg, Throwable t) {
  	execute(identifier, () -> { loggerStack.peek().trace(marker, msg, t);return true;});

  }

	/**
	 * The debug overloads follow the same per-call identifier rule as the trace ones above.
	 */
	public void debug(ContextTracker.Identifier identifier, String msg) {
		execute(identifier, () -> { loggerStack.peek().debug(msg);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().debug(format, arg);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().debug(format, arg1, arg2);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().debug(format, arguments);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().debug(msg, t);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, Marker marker, String msg) {
		execute(identifier, () -> { loggerStack.peek().debug(marker, msg);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, Marker marker, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().debug(marker, format, arg);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, Marker marker, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().debug(marker, format, arg1, arg2);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, Marker marker, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().debug(marker, format, arguments);return true;});

	}

	public void debug(ContextTracker.Identifier identifier, Marker marker, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().debug(marker, msg, t);return true;});

	}

	/**
	 * The info overloads also look up the ContextTracker context for the supplied identifier at
	 * each call.
	 */
	public void info(ContextTracker.Identifier identifier, String msg) {
		execute(identifier, () -> { loggerStack.peek().info(msg);return true;});

	}

	public void info(ContextTracker.Identifier identifier, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().info(format, arg);return true;});

	}

	public void info(ContextTracker.Identifier identifier, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().info(format, arg1, arg2);return true;});

	}

	public void info(ContextTracker.Identifier identifier, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().info(format, arguments);return true;});

	}

	public void info(ContextTracker.Identifier identifier, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().info(msg, t);return true;});

	}

	public void info(ContextTracker.Identifier identifier, Marker marker, String msg) {
		execute(identifier, () -> { loggerStack.peek().info(marker, msg);return true;});

	}

	public void info(ContextTracker.Identifier identifier, Marker marker, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().info(marker, format, arg);return true;});

	}

	public void info(ContextTracker.Identifier identifier, Marker marker, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().info(marker, format, arg1, arg2);return true;});

	}

	public void info(ContextTracker.Identifier identifier, Marker marker, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().info(marker, format, arguments);return true;});

	}

	public void info(ContextTracker.Identifier identifier, Marker marker, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().info(marker, msg, t);return true;});

	}

	/**
	 * In the warn overloads, the varargs form is declared before the two-argument form, the same
	 * order as the interface warn methods above; the behaviour matches the other levels.
	 */
	public void warn(ContextTracker.Identifier identifier, String msg) {
		execute(identifier, () -> { loggerStack.peek().warn(msg);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().warn(format, arg);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().warn(format, arguments);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().warn(format, arg1, arg2);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().warn(msg, t);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, Marker marker, String msg) {
		execute(identifier, () -> { loggerStack.peek().warn(marker, msg);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, Marker marker, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().warn(marker, format, arg);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, Marker marker, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().warn(marker, format, arg1, arg2);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, Marker marker, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().warn(marker, format, arguments);return true;});

	}

	public void warn(ContextTracker.Identifier identifier, Marker marker, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().warn(marker, msg, t);return true;});

	}

	/**
	 * The error overloads clear the MDC after logging just as the others do, so the context is
	 * gone once the error has been written.
	 */
	public void error(ContextTracker.Identifier identifier, String msg) {
		execute(identifier, () -> { loggerStack.peek().error(msg);return true;});

	}

	public void error(ContextTracker.Identifier identifier, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().error(format, arg);return true;});

	}

	public void error(ContextTracker.Identifier identifier, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().error(format, arg1, arg2);return true;});

	}

	public void error(ContextTracker.Identifier identifier, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().error(format, arguments);return true;});

	}

	public void error(ContextTracker.Identifier identifier, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().error(msg, t);return true;});

	}

	public void error(ContextTracker.Identifier identifier, Marker marker, String msg) {
		execute(identifier, () -> { loggerStack.peek().error(marker, msg);return true;});

	}

	public void error(ContextTracker.Identifier identifier, Marker marker, String format, Object arg) {
		execute(identifier, () -> { loggerStack.peek().error(marker, format, arg);return true;});

	}

	public void error(ContextTracker.Identifier identifier, Marker marker, String format, Object arg1, Object arg2) {
		execute(identifier, () -> { loggerStack.peek().error(marker, format, arg1, arg2);return true;});

	}

	public void error(ContextTracker.Identifier identifier, Marker marker, String format, Object... arguments) {
		execute(identifier, () -> { loggerStack.peek().error(marker, format, arguments);return true;});

	}

	/**
	 * The marker and throwable both reach the delegate; only the MDC preparation depends on the
	 * supplied identifier.
	 */
	public void error(ContextTracker.Identifier identifier, Marker marker, String msg, Throwable t) {
		execute(identifier, () -> { loggerStack.peek().error(marker, msg, t);return true;});

	}
}
