// Stand-in of the Kingdee Cosmic platform (kd.bos) for this project: the file service.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the stream under the path; the url returned is the path. */
    String upload(String path, InputStream in);

    InputStream getInputStream(String url);
}
