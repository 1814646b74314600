package app.sales.query;

import app.main.MainActivity;

// The request builders and the downloads of a full sync live in ArchiveDownloader; callers that
// name ApiRequest get the same requests.
public class ApiRequest extends ArchiveDownloader {
    public ApiRequest() {
    }

    public ApiRequest(MainActivity context) {
        super(context);
    }
}
