package model.file;

import java.io.File;

import x0.i_2;
import x0.k_2;

import z0.v_2;

public class FileModelLoaderFactory implements k_2<File, File> {

    @Override
    public v_2<File> a(File file, int height, int width, i_2 options) {
        // Height and width are ignored.
        return new SearchSettings(file);
    }

    /**
     * Accepts every file, whatever the options.
     */
    @Override
    public boolean b(File file, i_2 options) {
        return true;
    }
}
