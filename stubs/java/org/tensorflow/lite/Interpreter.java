// Stand-in for TFLite's Interpreter (its JVM use needs Android-only native code; the models can't be had):
// no model runs; run() writes into the output the values the run registered for the model, zeros when none.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class Interpreter {

    private static final class Output {
        final int[] shape;
        final Function<Object, float[]> values;

        Output(int[] shape, Function<Object, float[]> values) {
            this.shape = shape;
            this.values = values;
        }
    }

    private static final Map<String, Output> outputs = new ConcurrentHashMap<>();

    /**
     * Registers the output of the model whose placeholder asset holds the text {@code model} (e.g. "ID_SC"):
     * {@code getOutputTensor(0).shape()} reports {@code shape}, and every run fills its output with
     * {@code values} in order (row-major), zeros after them.
     */
    public static void register(String model, int[] shape, float... values) {
        register(model, shape, input -> values);
    }

    /** As {@link #register(String, int[], float...)}, with the values computed from each run's input. */
    public static void register(String model, int[] shape, Function<Object, float[]> values) {
        outputs.put(model, new Output(shape.clone(), values));
    }

    /** Drops every registration, so all models give zeros again. */
    public static void clearRegistrations() {
        outputs.clear();
    }

    public static class Options {
        public Options setUseXNNPACK(boolean useXNNPACK) {
            return this;
        }
    }

    private final String model;

    /** The model is named by its bytes: the placeholder assets hold their model's name as text. */
    public Interpreter(ByteBuffer modelBuffer, Options options) {
        ByteBuffer bytes = modelBuffer.duplicate();
        bytes.clear();
        byte[] text = new byte[bytes.remaining()];
        bytes.get(text);
        model = new String(text, StandardCharsets.UTF_8).trim();
    }

    public Tensor getOutputTensor(int outputIndex) {
        Output output = outputs.get(model);
        return new Tensor(output == null ? new int[0] : output.shape.clone());
    }

    public void run(Object input, Object output) {
        Output registered = outputs.get(model);
        float[] values = registered == null ? new float[0] : registered.values.apply(input);
        fill(output, values, 0);
    }

    /** Writes values[from..] into a float array, nested arrays or a ByteBuffer; returns the next index. */
    private static int fill(Object output, float[] values, int from) {
        if (output instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) output).duplicate().order(((ByteBuffer) output).order());
            buffer.clear();
            while (buffer.remaining() >= 4) buffer.putFloat(from < values.length ? values[from++] : 0f);
        } else if (output instanceof float[]) {
            float[] array = (float[]) output;
            for (int i = 0; i < array.length; i++) array[i] = from < values.length ? values[from++] : 0f;
        } else if (output instanceof Object[]) {
            for (Object element : (Object[]) output) from = fill(element, values, from);
        } else {
            throw new IllegalArgumentException("Unsupported output: " + output);
        }
        return from;
    }
}
