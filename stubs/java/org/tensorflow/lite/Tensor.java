// Stand-in for TFLite's Tensor, as Interpreter.getOutputTensor returns it: only its shape is read.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
