/*
 * Streams an HTTP GET response body into a caller-supplied OutputStream in 64 KB chunks and
 * reports progress through shouldContinue, which subclasses override to cancel. download returns
 * true only when the whole body arrived. The output stream belongs to the caller: it is written
 * here but never closed.
 */
package jp.velberia.kmsplus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {

    /**
     * 如取消下载，请重写此方法
     *
     * @param presize 已接收大小
     * @param size    总大小
     * @return 返回true表示继续,false取消循环
     */
    public boolean shouldContinue(long presize, long size) {
        return true;
    }

    /**
     * readTimeOut is in milliseconds and applies to each read, while the connect timeout is fixed
     * at 60 seconds. Errors are printed and give false.
     */
    public boolean download(String urlString, int readTimeOut, OutputStream dataWriter) {
        boolean rs = false;
        InputStream tmpis = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();

            // 设置连接主机超时（单位：毫秒）
            urlConnection.setConnectTimeout(1000 * 60);

            // 设置从主机读取数据超时（单位：毫秒）
            urlConnection.setReadTimeout(readTimeOut);

            // 不需要输出
            urlConnection.setDoOutput(false);

            urlConnection.setDoInput(true);

            // 设置使用GET的方式
            urlConnection.setRequestMethod("GET");

            // 设置不使用缓存
            urlConnection.setUseCaches(false);

            urlConnection.setRequestProperty("accept", "*/*");

            final int responseCode = urlConnection.getResponseCode();
            if (HttpURLConnection.HTTP_OK == responseCode) {

                tmpis = urlConnection.getInputStream();

                byte buffer[] = new byte[1024 * 64];
                int length = 0;
                long size = 0;
                long presize = 0;
                size = urlConnection.getContentLength();

                // read returns -1 at end of stream; the loop stops there or when shouldContinue
                // returns false.
                while ((length = tmpis.read(buffer)) > 0) {
                    dataWriter.write(buffer, 0, length);
                    presize += length;
                    if (!shouldContinue(presize, size)) {
                        break;
                    }
                }

                // With a known size, success means every byte arrived, so 1000 of 1000 gives true
                // and a cancel after 500 gives false. With an unknown size of -1, it is true only
                // when the loop reached end of stream, because a cancel leaves the last positive
                // chunk length in length.
                rs = size < 0 ? length <= 0 : size == presize;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream and the connection whether the download succeeded or failed.
            if (null != tmpis) {
                try {
                    tmpis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != urlConnection) {
                urlConnection.disconnect();
            }
        }
        return rs;
    }

}
