/*
 * Creates and copies files under the app's external files directory. createNewFile hands out an
 * empty file path in its tmp folder, copyFile copies any path to a path relative to that
 * directory, and moveFile runs copyFile and then deletes the source.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    /**
     * An existing file is truncated by deleting and recreating it, but a missing one is not
     * created here; only its File path is returned. mkdir makes only the tmp folder, so any
     * subfolders in nameAndPath must already exist.
     */
    public static File createNewFile(Context context, String nameAndPath){
        File dir = new File(context.getExternalFilesDir(null) +"/tmp/");
        if(!dir.exists())
            dir.mkdir();
        File file = new File(dir, nameAndPath);

        //reset file, if it already exists
        if(file.exists()){
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        return file;
    }


    public static boolean moveFile(Context context, String pathMoveFile,String moveName ){
        if (copyFile(context, pathMoveFile,moveName)){
            // The source is deleted only after a successful copy, so a failed copy leaves it in
            // place and returns false.
            new File(pathMoveFile).delete();
            return true;
        }
        return false;
    }

    public static boolean copyFile(Context context,String pathInputFile,String pathTarget){
        InputStream in = null;
        OutputStream out = null;

        try{
            //create output directory if it doesn't exist
            File dir = new File (context.getExternalFilesDir(null) +File.separator+ "profile");
            if (!dir.exists())
            {
                dir.mkdir();
            }

            out = new FileOutputStream(context.getExternalFilesDir(null) +File.separator+ pathTarget);

            in = new FileInputStream(pathInputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();

        }
        catch (Exception ex){
            // Any failure, such as a missing input file, returns false; a target opened before the
            // failure can be left partly written.
            return false;
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception exFinally){
                //ignore exception
            }
        }
        return true;

    }


}
