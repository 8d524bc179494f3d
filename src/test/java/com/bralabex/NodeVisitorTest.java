package com.bralabex;

import static org.junit.Assert.assertEquals;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NodeVisitorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void eachContextOfAParseTreeReachesItsOwnOverload() {
        GrammarParser.aa root = new GrammarParser.aa();
        GrammarParser.do_ child = new GrammarParser.do_();
        root.addChild(child);
        child.setParent(root);
        child.addChild(new TerminalNodeImpl(new CommonToken(1, "x")));
        List<String> seen = new ArrayList<>();
        NodeVisitor<String> visitor = (NodeVisitor<String>) Proxy.newProxyInstance(NodeVisitor.class.getClassLoader(), new Class<?>[] { NodeVisitor.class },
                (proxy, method, args) -> {
                    seen.add(method.getParameterTypes()[0].getSimpleName());
                    return ((ParseTree) args[0]).getText();
                });
        assertEquals("x", visitor.visit(root));
        assertEquals("x", visitor.visit((GrammarParser.do_) root.getChild(0)));
        assertEquals(Arrays.asList("aa", "do_"), seen);
    }
}
