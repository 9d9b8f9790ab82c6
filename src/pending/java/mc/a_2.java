package mc;

import ac.h_2;
import ac.j_2;

import cc.v_2;

import java.io.File;

/**
 * Accepts every {@link File} and wraps it unchanged in a resource.
 */
public class a_2 implements j_2<File, File> {
    @Override
    public v_2<File> b(File file, int width, int height, h_2 options) {
        return new b_2(file);
    }

    @Override
    public boolean a(File model, h_2 options) {
        // Every model is accepted; the size and options passed to b are ignored.
        return true;
    }
}
