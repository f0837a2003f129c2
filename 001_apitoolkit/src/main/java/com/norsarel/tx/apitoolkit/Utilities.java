/*
 * Recognises three forms of parameter text: "{expr}" as a SpEL expression evaluated now, "[expr]"
 * as a lazy expression kept as text, and "/regex/replacement/flags" as a substitution function.
 * Every parse call shares one static SpEL parser and the three patterns. The create methods build
 * evaluation contexts whose root objects supply the names an expression can reach, and
 * evaluateParameterString evaluates against such a context. File read and write helpers and a
 * collector of JSON error records sit alongside.
 */
package com.norsarel.tx.apitoolkit;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.SpelCompilerMode;
import org.springframework.expression.spel.SpelParserConfiguration;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;

@Component
public class Utilities
{
	/**
	 * In MIXED mode an expression is interpreted at first and compiled after repeated use, falling
	 * back to interpretation if compiled code fails.
	 */
	private static SpelParserConfiguration SpelConfig = new SpelParserConfiguration(SpelCompilerMode.MIXED, null);
	private static ExpressionParser SpelExpressionParser = new SpelExpressionParser(SpelConfig);
	/**
	 * Apart from surrounding whitespace, the whole string must sit inside the braces; group 1 is
	 * everything between them, so "{ a }" yields " a ".
	 */
	private static Pattern SpelExpressionMetaPattern = Pattern.compile("^\\s*\\{(.*)\\}\\s*$");
	private static Pattern LazySpelExpressionMetaPattern = Pattern.compile("^\\s*\\[(.*)\\]\\s*$");
	/**
	 * The groups are greedy, so the last two slashes split the parts: "/a/b/c/g" gives regex
	 * "a/b", replacement "c" and flags "g"; any flag other than g or i makes the match fail.
	 */
	private static Pattern MatchRegexPattern = Pattern.compile("^\\s*\\/(.*)\\/(.*)\\/([gi]*)\\s*$");

	private EnvOnlySpelContext envOnlySpelContext;
	@Autowired
	public void setEnvOnlySpelContext(EnvOnlySpelContext value)
	{ envOnlySpelContext = value; }
	/**
	 * The root object is the injected EnvOnlySpelContext, so this relies on the setter having run
	 * first.
	 */
	public EvaluationContext createEnvContext()
	{ return(new StandardEvaluationContext(envOnlySpelContext)); }

	/**
	 * Each call makes a new context whose root object is built from the given map and Environment,
	 * and expression names resolve against it.
	 */
	public static EvaluationContext createEnvParmsContext(Map<String, Object> parms, Environment env)
	{ return(new StandardEvaluationContext(new EnvParmsSpelContext(parms, env))); }

	public static EvaluationContext createEnvParmsFieldsContext(Map<String, Object> parms, Map<String, Object> fields, Environment env)
	{ return(new StandardEvaluationContext(new EnvParmsFieldsSpelContext(parms, fields, env))); }

	public static EvaluationContext createEnvFilterFieldsContext(Map<String, Object> filter, Map<String, Object> fields, Environment env)
	{ return(new StandardEvaluationContext(new EnvFilterFieldsSpelContext(filter, fields, env))); }

	/**
	 * The braced and the bracketed forms both count; null and non-string values never do.
	 */
	public static boolean isParameterStringAnExpression(Object parm)
	{
		if(parm instanceof String)
		{
			Matcher m = SpelExpressionMetaPattern.matcher((String)parm);
			Matcher l = LazySpelExpressionMetaPattern.matcher((String)parm);

			return(m.find() || l.find());
		}

		return(false);
	}

	/**
	 * Returns null unless the value has the slash form; otherwise the entry is keyed by the
	 * value's own text and holds the substitution function. The value must be non-null, since
	 * toString is called on it.
	 */
	public static Map.Entry<String, Object> getRegexForParameter(final Map.Entry<String, Object> parm)
	{
		Matcher m = MatchRegexPattern.matcher(parm.getValue().toString());
		if( m.find() )
		{
			String regex = m.group(1);
			String substitution = m.group(2);
			String optionsString = m.group(3);
			int flags = 0;
			// Only i affects compilation; g is read inside the function to choose replaceAll over
			// replaceFirst.
			if( optionsString.contains("i") )
				flags |= Pattern.CASE_INSENSITIVE;

			final Pattern pattern = Pattern.compile( regex, flags );
			Function<String, String> matchAndReplace = (fieldValue) -> 
								{
									String result;
									// A null input fails this test and comes back null, and text
									// with no match comes back unchanged.
									if( fieldValue instanceof String )
									{
										Matcher match = pattern.matcher(fieldValue);
										// The replacement goes through Matcher, so "$1" inserts
										// group 1 and a backslash escapes the next character.
										if( match.find() )
											if( optionsString.contains("g") )
												result = match.replaceAll(substitution);
											else
												result = match.replaceFirst(substitution);
										else
											result = fieldValue;
									}
									else
										result = fieldValue;

									return(result);
								};
			return(new AbstractMap.SimpleImmutableEntry<String, Object>(parm.getValue().toString(), matchAndReplace));
		}
		return(null);
	}

	/**
	 * Both forms are parsed into an Expression keyed by the original text, and anything else gives
	 * null; a malformed expression makes the parser throw here rather than at evaluation.
	 */
	public static Map.Entry<String, Object> getExpressionForParameter(final Map.Entry<String, Object> parm)
	{
		Map.Entry<String, Object> result = null;
		Object parmValue = parm.getValue();
		if(parmValue instanceof String)
		{
			Matcher normalMatcher = SpelExpressionMetaPattern.matcher((String)parmValue);
			Matcher lazyMatcher = LazySpelExpressionMetaPattern.matcher((String)parmValue);

			if(normalMatcher.find())
			{
				String expressionStr = normalMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result = new AbstractMap.SimpleImmutableEntry<String, Object>(parmValue.toString(), expression);
			}
			else if(lazyMatcher.find())
			{
				String expressionStr = lazyMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result = new AbstractMap.SimpleImmutableEntry<String, Object>(parmValue.toString(), expression);
			}
		}

		return(result);
	}

	/**
	 * Key and value are checked separately, and each one holding an expression is put in the map
	 * under its own text, so the map has zero, one or two entries; identical key and value text
	 * collapse into one.
	 */
	public static Map<String, Object> getExpressionForParameterKV(final Map.Entry<String, Object> parm)
	{
		Map<String, Object> result = new HashMap<>();

		Object parmKey = parm.getKey();
		if(parmKey instanceof String)
		{
			Matcher normalMatcher = SpelExpressionMetaPattern.matcher((String)parmKey);
			Matcher lazyMatcher = LazySpelExpressionMetaPattern.matcher((String)parmKey);

			if(normalMatcher.find())
			{
				String expressionStr = normalMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result.put(parmKey.toString(), expression);
			}
			else if(lazyMatcher.find())
			{
				String expressionStr = lazyMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result.put(parmKey.toString(), expression);
			}
		}

		Object parmValue = parm.getValue();
		if(parmValue instanceof String)
		{
			Matcher normalMatcher = SpelExpressionMetaPattern.matcher((String)parmValue);
			Matcher lazyMatcher = LazySpelExpressionMetaPattern.matcher((String)parmValue);

			if(normalMatcher.find())
			{
				String expressionStr = normalMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result.put(parmValue.toString(), expression);
			}
			else if(lazyMatcher.find())
			{
				String expressionStr = lazyMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result.put(parmValue.toString(), expression);
			}
		}

		return(result);
	}

	/**
	 * Braced text is parsed and evaluated against the given context on every call, so the result
	 * can be any type. Bracketed text comes back rewrapped in braces: "[ a.b ]" returns "{ a.b }",
	 * which a later call would evaluate.
	 */
	public static Object evaluateParameterString(final Object parm, EvaluationContext context)
	{
		Object result;

		if(parm instanceof String)
		{
			Matcher normalMatcher = SpelExpressionMetaPattern.matcher((String)parm);
			Matcher lazyMatcher = LazySpelExpressionMetaPattern.matcher((String)parm);

			if(normalMatcher.find())
			{
				String expressionStr = normalMatcher.group(1);
				Expression expression = SpelExpressionParser.parseExpression(expressionStr);
				result = expression.getValue(context);
			}
			else if(lazyMatcher.find())
			{
				/* It was lazy, so return what was surrounded by the lazy overrides and NOT the evaluation context objects */
				result = "{" + lazyMatcher.group(1) + "}";
			}
			else
			{
				result = parm;
			}
		}
		else
		{
			result = parm;
		}

		return(result);
	}

	public static String readFile(String path, Charset encoding) throws IOException
	{
		// The whole file is read into memory before decoding, and malformed byte sequences become
		// replacement characters rather than errors.
		byte[] encoded = Files.readAllBytes(Paths.get(path));
		return new String(encoded, encoding);
	}

	public static void writeStringToFile(Path file, String content) throws IOException
	{
		// This two-argument FileUtils call writes using the platform default encoding.
		FileUtils.writeStringToFile(file.toFile(), content);
	}

	/**
	 * Keeps error records in insertion order; "generic" records hold a message and file name, and
	 * "syntax" records add line and column numbers.
	 */
	public static class JSONErrors {
		private List<JSONObject> errors = new LinkedList<JSONObject>();

		public void add(Path file, String msg) {
			JSONObject obj = new JSONObject();
			obj.put("message", msg);
			obj.put("file-name", file.toString());
			obj.put("type", "generic");
			errors.add(obj);
		}

		public void add(Path file, String msg, int line, int column) {
			JSONObject obj = new JSONObject();
			obj.put("message", msg);
			obj.put("file-name", file.toString());
			obj.put("line-number", line);
			obj.put("column-number", column);
			obj.put("type", "syntax");
			errors.add(obj);
		}

		public List<JSONObject> toList() {
			// The internal list itself is returned, so changes made through it alter this
			// collector.
			return errors;
		}

		public boolean isEmpty() {
			return errors.isEmpty();
		}
	}
}
