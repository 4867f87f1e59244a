/*
 * Reads the leading Dojo define() or require() call of a parsed script and returns the module ids
 * it lists, resolving relative ids against the script's own id. It works on JavaScriptCompressor's
 * private token list, which it reaches by reflection. A leading require({cache:{...}}); block is
 * cut out of that list, and its string entries are saved into the caller's template map, so a
 * later compress() on the same compressor no longer emits the block. dojo/text plugin ids go into
 * a separate set and are not returned as dependencies.
 */
package com.yahoo.platform.yui.compressor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.mozilla.javascript.Token;

public class DojoDependencyExtractor {
	/**
	 * Reflective handle on JavaScriptCompressor's private token list; if the field cannot be found
	 * or opened, class loading fails with a RuntimeException.
	 */
	private static final Field JAVASCRIPT_COMPRESSOR_TOKENS;
	static {
		try {
			JAVASCRIPT_COMPRESSOR_TOKENS = JavaScriptCompressor.class.getDeclaredField("tokens");
			JAVASCRIPT_COMPRESSOR_TOKENS.setAccessible(true);
		} catch (Exception e) {
			throw new RuntimeException("Unble to access field JavaScriptCompressor.tokens", e);
		}
	}
	
	/**
	 * Returns the same list object unless the tokens at pos form a complete
	 * require({cache:{...}}); statement; in that case it returns a new list holding only the
	 * tokens after the semicolon, so callers detect stripping by reference inequality.
	 */
	private static List<JavaScriptToken> stripIncludedCache(List<JavaScriptToken> tokens, int pos, Map<String, String> templateCache) {
		if (tokens.size() < pos + 6)
			return tokens;
		
		// Six tokens are needed for require ( { cache : {, where the object-literal colon appears
		// as an OBJECTLIT token.
		JavaScriptToken token0 = tokens.get(pos++), token1 = tokens.get(pos++), token2 = tokens.get(pos++), token3 = tokens.get(pos++), token4 = tokens.get(pos++), token5 = tokens.get(pos++);
		if (token0.getType() == Token.NAME && "require".equals(token0.getValue())
			&& token1.getType() == Token.LP
			&& token2.getType() == Token.LC
			&& token3.getType() == Token.NAME && "cache".equals(token3.getValue())
			&& token4.getType() == Token.OBJECTLIT
			&& token5.getType() == Token.LC) {
			// OK, we have a "require({cache:{", try to strip this until the corresponding closing parenthesis ends...
			Stack<Integer> parenStack = new Stack<Integer>();
			// Pre-loaded with closers for the three openers already consumed, innermost pushed
			// last, so the first pop expects the cache object's closing brace.
			parenStack.add(Token.RP);
			parenStack.add(Token.RC);
			parenStack.add(Token.RC);
			while (pos < tokens.size() && parenStack.size() > 0) {
				JavaScriptToken token = tokens.get(pos++);
				switch (token.getType()) {
				case Token.LB:
					parenStack.add(Token.RB);
					continue;
				case Token.NAME:
				case Token.STRING:
					break;
				case Token.LC:
					parenStack.add(Token.RC);
					continue;
				case Token.LP:
					parenStack.add(Token.RP);
					continue;
				case Token.RB:
				case Token.RC:
				case Token.RP:
					if (token.getType() != parenStack.pop())
						throw new RuntimeException("Unmatched parentheses");
					break;
				default:
					continue;
				}
				// A stack depth of 3 means the token sits directly inside the cache object, so a
				// following colon and string make it a key with a string value; 'url:a/t.html' :
				// '<div/>' stores that pair and skips both tokens.
				if (parenStack.size() == 3 && pos + 1 < tokens.size()
					&& tokens.get(pos).getType() == Token.OBJECTLIT
					&& tokens.get(pos + 1).getType() == Token.STRING)
				{
					templateCache.put(token.getValue(), tokens.get(pos + 1).getValue());
					pos += 2;
				}
			}
			
			// If the token after the closing parenthesis is missing or is not a semicolon, the
			// list is left untouched, though template entries may already have been stored.
			if (pos >= tokens.size())
				return tokens;
			token0 = tokens.get(pos++);
			if (token0.getType() != Token.SEMI)
				return tokens;
			else {
				List<JavaScriptToken> ret = new ArrayList<JavaScriptToken>(tokens.size() - pos);
				ret.addAll(tokens.subList(pos, tokens.size()));
				return ret;
			}
		} else {
			return tokens;
		}
	}
	
	/**
	 * The last base component is dropped and each .. drops one more, then the rest of relPath is
	 * appended: base dijit/form/Button with ../_Widget gives dijit/_Widget, and with ./_Foo gives
	 * dijit/form/_Foo.
	 */
	private static String makeAbsoluteModulePath(String relPath, String[] pathComponents) {
		if (pathComponents == null || (!relPath.startsWith("./") && !relPath.startsWith("../")))
			return relPath;
		String[] depComponents = relPath.split("/");
		int componentIndex = pathComponents.length - 1;
		int relIndex;
		for (relIndex = 0; relIndex < depComponents.length; ++relIndex) {
			if ("..".equals(depComponents[relIndex]))
				--componentIndex;
			else if (!".".equals(depComponents[relIndex]))
				break;
		}
		int count = 0;
		StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < componentIndex; ++idx) {
			if (count > 0)
				sb.append("/");
			sb.append(pathComponents[idx]);
			++count;
		}
		for (int idx = relIndex; idx < depComponents.length; ++idx) {
			if (count > 0)
				sb.append("/");
			sb.append(depComponents[idx]);
			++count;
		}
		return sb.toString();
	}
	
	/**
	 * Extract the dependencies of the given Javascript file. That is it looks for a leading call to the Dojo define() or require() function and extracts the dependant module names.
	 */
	public static List<String> getReferencedModules(JavaScriptCompressor compressor, String path, Map<String, String> templateCache, Set<String> textModules) {
		List<JavaScriptToken> tokens;
		int pos;
		try {
			tokens = (List<JavaScriptToken>) JAVASCRIPT_COMPRESSOR_TOKENS.get(compressor);
			pos = 0;
		} catch (Exception e) {
			throw new RuntimeException("Unable to read field JavaScriptCompressor.tokens", e);
		}
		
		// Skip comments at the start of the file
		while (pos < tokens.size()) {
			JavaScriptToken token = tokens.get(pos);
			if (token.getType() == Token.KEEPCOMMENT || token.getType() == Token.CONDCOMMENT) {
				++pos;
				continue;
			}
			break;
		}
		// A file that is empty or holds only comments has no module stanza.
		if (pos >= tokens.size())
			return null;
		JavaScriptToken token = tokens.get(pos++);
		if (token.getType() != Token.NAME)
			return null;
		// Stripping starts at the require token itself (pos - 1); on success the shortened list is
		// written back into the compressor and scanning restarts at its first token.
		if ("require".equals(token.getValue())) {
			List<JavaScriptToken> newTokens = stripIncludedCache(tokens, pos - 1, templateCache);
			if (newTokens != tokens) {
				try {
					JAVASCRIPT_COMPRESSOR_TOKENS.set(compressor, newTokens);
					tokens = newTokens;
					pos = 0;
					// Nothing follows the cache block, so there is no module stanza either.
					if (newTokens.isEmpty())
						return null;
					token = newTokens.get(pos++);
					if (token.getType() != Token.NAME)
						throw new RuntimeException("Stripping of included resource failed.");
				} catch (Exception e) {
					throw new RuntimeException("Unable to write field JavaScriptCompressor.tokens", e);
				}
			}
		}
		// Returns null, not an empty list, when no stanza is found; callers use null to tell the
		// two cases apart.
		boolean isDefine = "define".equals(token.getValue());
		if (!isDefine && !"require".equals(token.getValue()))
			return null;
		
		token = tokens.get(pos++);
		if (token.getType() != Token.LP)
			return null;
		token = tokens.get(pos++);
		// define() may start with an optional module name string followed by a comma
		if (isDefine && token.getType() == Token.STRING) {
			token = tokens.get(pos++);
			if (token.getType() == Token.COMMA)
				token = tokens.get(pos++);
		}
		if (token.getType() != Token.LB)
			return null;
		
		List<String> ret = new ArrayList<String>();
		String[] pathComponents = path == null ? null : path.split("/");
		token = tokens.get(pos++);
		// Reads string elements while each is followed by a comma; ids containing '!' are plugin
		// calls, and only dojo/text ones are kept, as resolved paths in textModules.
		while (token.getType() == Token.STRING) {
			int excl = token.getValue().indexOf('!');
			if (excl >= 0) {
				if (textModules != null && "dojo/text".equals(token.getValue().substring(0, excl)))
					textModules.add(makeAbsoluteModulePath(token.getValue().substring(excl + 1), pathComponents));
			} else
				ret.add(makeAbsoluteModulePath(token.getValue(), pathComponents));
			token = tokens.get(pos++);
			if (token.getType() != Token.COMMA)
				break;
			token = tokens.get(pos++);
		}
		return ret;
	}
}
