/*
 * Keeps the saved printer list as one text string in the app-private file printers.txt, where each
 * record ends with #END#. write replaces the whole file, read returns it with line breaks dropped,
 * and deleteData rewrites it without one record. Every method catches its own I/O errors and only
 * prints them, so callers get an empty string or an unchanged file instead of an exception.
 * saveData keeps a separate copy under TALNOVIAPrinters/printerList.ini in the same files folder,
 * which neither read method here opens.
 */
package com.talnovia.postekutility;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

public class FileData {

    /**
     * 保存打印机信息文件
     */
    public void write(Context context,String data){
        try {
            // MODE_PRIVATE truncates the file, so the caller must pass the whole list each time;
            // addData passes the old content plus the new record.
            FileOutputStream out=context.openFileOutput("printers.txt",Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, which is the same one the
            // InputStreamReader in read decodes with.
            out.write(data.getBytes());
            out.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 读取保存好的打印机信息文件
     */
    public String read(Context context){
        // Stays empty when printers.txt does not exist yet, because openFileInput then throws and
        // the catch falls through to the return.
        String contentString="";
        try {
            FileInputStream in=context.openFileInput("printers.txt");
            BufferedReader br=new BufferedReader(new InputStreamReader(in));
            StringBuilder stb=new StringBuilder();
            String str;
            while ((str=br.readLine())!=null){
                // readLine strips line ends and nothing puts them back, so a record written across
                // several lines comes back joined.
                stb.append(str);
            }
            br.close();
            contentString=stb.toString();


        }catch (Exception e){
            e.printStackTrace();
        }
        return contentString;
    }
    /**
     * 删除保存好的打印机数据
     */
    public void deleteData(Context context,String deleteData){
        String rawData=read(context);
        // The lookup uses only the record text, but the replace needs it followed by #END#.
        // String.replace removes every such copy: "A;B;C#END#D;E;F#END#" minus "A;B;C" leaves
        // "D;E;F#END#".
        if (rawData.contains(deleteData) && rawData.length()>0){
            String newData=rawData.replace(deleteData+"#END#","");
            write(context,newData);
        }
    }

    /**
     * 删除文件
     */
    public void deleteFiles(Context context,String fileName){
        try {
            List<String> name= Arrays.asList(context.fileList());
            // fileList names only the files in the app's files folder, so fileName must be a bare
            // name there, not a path.
            if (name.contains(fileName)){
                context.deleteFile(fileName);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 另外一套数据逻辑
     * Kept in the app's private files folder: the system's data folder itself can't be written.
     */
    public void saveData(Context context,String data){
        File f1=new File(context.getFilesDir(),"TALNOVIAPrinters/printerList.ini");
        File f2=new File(context.getFilesDir(),"TALNOVIAPrinters/");
        // mkdir creates only this one folder, which is enough because getFilesDir already exists.
        if (!f2.exists()){
            f2.mkdir();
        }else {
            Log.e("创建文件夹","文件夹已存在");
        }

        if (!f1.exists()){
            try {
                // If the file cannot be created, nothing is written and the method returns.
                f1.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            // A FileOutputStream without append mode empties the file first, so data replaces the
            // old content.
            FileOutputStream out=new FileOutputStream(f1);
            out.write(data.getBytes());
            out.close();
        }catch (FileNotFoundException w){
            w.printStackTrace();
        }catch (IOException z){
            z.printStackTrace();
        }
    }
    /**
     * Reads the app-private "printers.txt" that write keeps; an empty string when there is none.
     */
    public String readData(Context context) throws FileNotFoundException {
        StringBuffer sb=new StringBuffer();
        try {
            File file = new File(context.getFilesDir(),"printers.txt");
            if (file.exists()) {
                FileInputStream fis=new FileInputStream(file);
                BufferedReader br=new BufferedReader(new InputStreamReader(fis));
                String line;
                while((line=br.readLine())!=null){
                    sb.append(line);
                }
                br.close();
            }
        }catch (IOException E){
            E.printStackTrace();
        }
        return sb.toString();
    }
}
