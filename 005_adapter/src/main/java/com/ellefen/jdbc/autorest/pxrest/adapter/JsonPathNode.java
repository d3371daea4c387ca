package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.phoenix.api.core.CoreUtil;

import java.util.function.Supplier;

/**
 * JsonPathNode is used to update a document with values using a simple path
 * expression. If the path hasn't been traversed yet, container objects and
 * arrays will be added where needed.
 */
public class JsonPathNode {

  /**
   * parent links to the next, deeper token in the path, not to an enclosing node. The list runs
   * from the outermost token down to the leaf.
   */
  protected int index;
  protected String name;
  /**
   * True when the value under this token is an array, i.e. the next token is an index.
   */
  protected boolean containerIsArray;
  protected JsonPathNode parent;

  protected JsonPathNode(String name, boolean containerIsArray,
      JsonPathNode parent) {
    this.name = name;
    this.containerIsArray = containerIsArray;
    this.parent = parent;
  }

  protected JsonPathNode(int index, boolean containerIsArray,
      JsonPathNode parent) {
    this.index = index;
    this.containerIsArray = containerIsArray;
    this.parent = parent;
  }

  /**
   * Parse scans the provided pathExpression and returns the first node in a
   * linked list. A leading "/" is added if missing. Nodes can be array or
   * objects depending on whether there are indexes or keys.
   *
   * @param pathExpression
   */
  public static JsonPathNode parse(String pathExpression) {
    JsonPathNode node = null;

    boolean parentIsArray = false;

    if (!pathExpression.startsWith("/")) {
      pathExpression = "/" + pathExpression;
    }
    // The end index points to the character in the pathExpression that
    // marks the end of the token. The expression is scanned backwards,
    // since we have nodes that are objects (using names), and nodes that
    // are arrays (using indexes).
    int end = pathExpression.length();
    // For example, "a/b[2]/c" yields a, b, [2], c, where b has containerIsArray set because [2]
    // follows it. A '/' followed by '[' makes no name node. An empty path returns null. A
    // non-numeric index throws NumberFormatException.
    for (int i = pathExpression.length() - 1; i >= 0; i--) {
      if (pathExpression.charAt(i) == '/'
          && i < (pathExpression.length() - 1)
          && pathExpression.charAt(i + 1) != '[') {
        node = new JsonPathNode(pathExpression.substring(i + 1, end),
            parentIsArray, node);
        parentIsArray = false;
        end = i;
      }
      if (pathExpression.charAt(i) == ']') {
        end = i;
      }
      if (pathExpression.charAt(i) == '[') {
        int idx = Integer.parseInt(pathExpression.substring(i + 1, end));
        node = new JsonPathNode(idx, parentIsArray, node);
        parentIsArray = true;
        end = i;
      }
    }

    return node;
  }

  /**
   * Get the value a node points to, or if it hasn't been reached yet, add (as
   * some combination of parent objects and arrays) there.
   *
   * @param testFixture the node to start from
   * @param o the value to add at the end of the path
   */
  public JsonNode getOrCreate(JsonNode testFixture, JsonNode o) {

    // Missing intermediate values become an array or an object as containerIsArray says. Only the
    // leaf gets o.
    Supplier<JsonNode> instantiator = () -> (this.parent == null) ? o
        : createContainerNode();

    JsonNode t;
    if (name == null) {
      if (!testFixture.isArray()) {
        throw new IllegalArgumentException("Expected array node");
      }
      ArrayNode arr = (ArrayNode) testFixture;
      if (index < arr.size()) {
        t = arr.get(index);
        // Null padding or a JSON null at this index is replaced. Any other existing value is kept.
        if (t.isNull()) { // replace a null value
          arr.set(index, t = instantiator.get());
        }
      } else {
        // Pads with nulls up to index so the new value lands exactly there. For example, size 1
        // and index 3 adds two nulls, then the value.
        for (int i = arr.size(); i < index; i++) {
          arr.add((JsonNode) null);
        }
        arr.add(t = instantiator.get());
      }
    } else {
      // object branch
      if (!testFixture.isObject()) {
        throw new IllegalArgumentException("Expected Object node");
      }
      ObjectNode obj = (ObjectNode) testFixture;
      t = obj.get(name);
      // An existing member is reused. At the leaf it is returned and o is not set.
      if (t == null) {
        obj.set(name, t = instantiator.get());
      }
    }
    return parent == null ? t : parent.getOrCreate(t, o);
  }

  protected JsonNode createContainerNode() {
    return containerIsArray ? CoreUtil.JSON_MAPPER.createArrayNode()
        : CoreUtil.JSON_MAPPER.createObjectNode();
  }

  @Override
  public String toString() {
    String token;
    if (name == null) {
      token = "[" + Integer.toString(index) + "]";
    } else {
      token = name;
    }
    if (parent == null) {
      return token;
    } else {
      // Index tokens follow without a '/', giving e.g. "a/b[2]/c". No leading '/' is produced.
      return token + (containerIsArray ? "" : "/") + parent.toString();
    }
  }

}
