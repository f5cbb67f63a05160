package se.pelrabex.tpp2.interpreter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.tpp2.interpreter.ScriptTree.Combination;
import se.pelrabex.tpp2.interpreter.ScriptTree.Filter;
import se.pelrabex.tpp2.interpreter.ScriptTree.Script;
import se.pelrabex.tpp2.interpreter.ScriptTree.Sequence;
import se.pelrabex.tpp2.interpreter.ScriptTree.SequenceCombination;
import se.pelrabex.tpp2.interpreter.ScriptTree.Step;
import se.pelrabex.tpp2.interpreter.generation.Generator;
import se.pelrabex.tpp2.interpreter.generation.SequenceExpression;

/**
 * Reads a list script and drives a {@link Generator} over it. Problems are collected rather than
 * thrown: after {@link #interpret(Generator)} check {@link #hasErrors()}.
 */
public class TppInterpreter
{

    private static final Logger LOG = Logger.getLogger(TppInterpreter.class.getName());

    private final String script;
    private final List<String> errors = new ArrayList<>();

    public TppInterpreter(String script)
    {
        this.script = script;
    }

    /**
     * Parses the script and hands its parts to the generator in the order described at
     * {@link Generator}. Returns the generator's result, or null when the script cannot be read or
     * the generator rejects it; the reason is then in {@link #getErrorsAsString()}.
     */
    public <T> T interpret(Generator<T> generator)
    {
        errors.clear();
        if (script == null) {
            errors.add("There is no script");
            return null;
        }
        try {
            Script tree = new ScriptParser(new ScriptLexer(script).tokenize()).parse();
            generate(tree, generator);
            return generator.getResult();
        } catch (InterpretationException ex) {
            errors.add(ex.getMessage());
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "Generation failed", ex);
            errors.add("Generation failed: " + ex);
        }
        return null;
    }

    public boolean hasErrors()
    {
        return !errors.isEmpty();
    }

    /**
     * One line per error, empty when there are none.
     */
    public String getErrorsAsString()
    {
        return String.join("\n", errors);
    }

    private <T> void generate(Script tree, Generator<T> generator) throws InterpretationException
    {
        Stack<Object> results = new Stack<>();

        // One filter run per occurrence of its name, in reading order. The filter expression is
        // mirrored so that its operands come off in reverse generation order.
        List<String> occurrences = new ArrayList<>();
        tree.show.collectNames(occurrences);
        for (String name : occurrences) {
            Filter filter = tree.filters.get(name);
            generator.generate(results, filter);
            generate(filter, filter.body, generator, results);
        }

        List<String> postfix = new ArrayList<>();
        tree.show.collectMirroredPostfix(postfix);
        generator.generate(results, new ScriptTree.Show(postfix));
    }

    private <T> void generate(Filter filter, SequenceCombination combination, Generator<T> generator,
        Stack<Object> results) throws InterpretationException
    {
        if (combination.sequence != null) {
            generate(filter, combination.sequence, new HashSet<>(), generator, results);
        } else {
            generate(filter, combination.left, generator, results);
            generate(filter, combination.right, generator, results);
            if (combination.and)
                generator.generate(results, new ScriptTree.And());
            else
                generator.generate(results, new ScriptTree.Or());
        }
    }

    /**
     * Referenced sub-sequences first, each followed by the in-expression of its step, then the
     * sequence's with-expressions and finally the sequence itself.
     */
    private <T> void generate(Filter filter, Sequence sequence, Set<Sequence> open, Generator<T> generator,
        Stack<Object> results) throws InterpretationException
    {
        if ( !open.add(sequence))
            throw new InterpretationException("Subsequence " + sequence.getName() + " refers to itself in filter "
                + filter.getName());
        for (SequenceExpression.ChainNode node : sequence.getChain()) {
            Step step = (Step) node;
            if (step.subsequence != null) {
                generate(filter, filter.subsequences.get(step.subsequence), open, generator, results);
                generator.generate(results, new ScriptTree.In(step));
            }
        }
        if (sequence.headWith != null)
            generator.generate(results, sequence.headWith);
        if (sequence.startWith != null)
            generator.generate(results, sequence.startWith);
        for (SequenceExpression.ChainNode node : sequence.getChain()) {
            Step step = (Step) node;
            if (step.with != null)
                generator.generate(results, step.with);
        }
        generator.generate(results, sequence);
        open.remove(sequence);
    }
}
