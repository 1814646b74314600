/*
 * Holds a library package's metadata (name, abi, version, API level, revision, md5) and its
 * SoFileInfo list, and converts it to and from JSON with short keys. Instances are built from
 * explicit values, from a path whose file name encodes the metadata, by copying another entity, or
 * through fromJson. toJson also backs writeToParcel, and isValid decides whether an entity is
 * usable.
 */
package app.soloader;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SoInfoEntity implements Parcelable {

    public String name;
    public String version;
    public String abi;
    public int apiLevel;

    public int revision;
    public String path;
    public String md5;
    public String fileName;
    public boolean encrypted;
    public boolean complete;
    public List<SoFileInfo> files = new ArrayList<>();

    public SoInfoEntity(
            final String name, final String version, final String abi, final int apiLevel, final int revision, final String path, final String md5, final String fileName,
            final boolean encrypted, final List<SoFileInfo> files) {
        this.name = name;
        this.version = version;
        this.abi = abi;
        this.apiLevel = apiLevel;
        this.revision = revision;
        this.path = path;
        this.md5 = md5;
        this.fileName = fileName;
        this.encrypted = encrypted;
        this.files = files;
    }

    /**
     * Parses the last path segment as name_abi_version_apiLevel_revision.ext. For example,
     * .../foo_arm64_1.2_21_3.so gives name foo, abi arm64, version 1.2, apiLevel 21 and revision
     * 3.
     */
    public SoInfoEntity(final String path, final String md5, final String files,
                        final boolean encrypted, final boolean complete) {
        this.path = path;
        this.md5 = md5;
        this.encrypted = encrypted;
        this.complete = complete;
        // Any other failure, such as a null path or too few underscore segments, is swallowed. The
        // remaining fields keep their defaults, and files stays the initializer's empty list.
        try {
            String[] urlSegments = path.split("/");
            this.fileName = urlSegments[urlSegments.length - 1];
            String[] segments = fileName.split("_");
            this.name = segments[0];
            this.abi = segments[1];
            this.version = segments[2];
            // Missing or non-numeric number segments leave apiLevel and revision at 0, which
            // isValid rejects.
            try {
                this.apiLevel = Integer.parseInt(segments[3]);
                this.revision = Integer.parseInt(segments[4].split("\\.")[0]);
            } catch (Throwable e) {
            }

            String name = this.name;
            JSONArray array;
            try {
                array = new JSONArray(files);
            } catch (JSONException e) {
                this.files = new ArrayList<>();
                return;
            }
            // Every file parsed here gets the same random group id and the entity's name, which
            // ties the files to this entity.
            String uuid = UUID.randomUUID().toString();

            List<SoFileInfo> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // An entry that throws JSONException is dropped, and the other entries are kept.
                try {
                    SoFileInfo fileInfo = SoFileInfo.parse(array.getString(i), this);
                    fileInfo.groupId = uuid;
                    fileInfo.soName = name;
                    list.add(fileInfo);
                } catch (JSONException e1) {
                }
            }
            this.files = list;
        } catch (Throwable e) {
        }
    }

    /**
     * Copy constructor; a null source gives an empty entity. files is the source's own list from
     * getFiles rather than a copy, and complete is not carried over.
     */
    public SoInfoEntity(final SoInfoEntity entity) {
        this();
        if (entity != null) {
            this.encrypted = entity.encrypted;
            this.md5 = entity.md5;
            this.name = entity.name;
            this.version = entity.version;
            this.revision = entity.revision;
            this.apiLevel = entity.apiLevel;
            this.abi = entity.abi;
            this.path = entity.path;
            this.fileName = entity.fileName;
            this.files = entity.getFiles();
        }
    }

    public SoInfoEntity() {}

    /**
     * Reads the keys written by toJson. Missing numbers become -1 and missing strings become
     * empty, so such an entity fails isValid. path and fileName are left empty, and empty input or
     * any parse failure gives a blank entity.
     */
    public static SoInfoEntity fromJson(final String json) {
        if (TextUtils.isEmpty(json)) {
            return new SoInfoEntity();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                String name = jsonObject.optString("ak", "");
                String version = jsonObject.optString("bk", "");
                String abi = jsonObject.optString("ik", "");
                int revision = jsonObject.optInt("ck", -1);
                int apiLevel = jsonObject.optInt("dk", -1);
                String md5 = jsonObject.optString("ek", "");
                String files = jsonObject.optString("jk", "");
                boolean encrypted = jsonObject.optBoolean("lk", false);

                List<SoFileInfo> list = SoFileInfo.parseList(files);
                return new SoInfoEntity(name, version, abi, apiLevel, revision, "", md5, "", encrypted, list);
            } catch (Throwable e) {
                String str = "SoFile#fromJson json ex " + e;
                return new SoInfoEntity();
            }
        }
    }

    /**
     * True only when the name is non-empty, abi and version pass VersionComparator.isValid,
     * apiLevel and revision are positive, and at least one file is listed.
     */
    public static boolean isValid(final SoInfoEntity so) {
        if (so != null && !TextUtils.isEmpty(so.name) && VersionComparator.isValid(so.abi) && VersionComparator.isValid(so.version) && so.apiLevel > 0
                && so.revision > 0 && so.getFiles() != null && so.getFiles().size() != 0) {
            return true;
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel holds only the toJson string, so path, fileName and complete are not carried
        // across.
        dest.writeString(this.toJson());
    }

    /**
     * Key map: ak name, bk version, ik abi, ck revision, dk apiLevel, ek md5, lk encrypted, and jk
     * the files serialized as a string.
     */
    public String toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("ak", name);
            json.put("bk", version);
            json.put("ik", abi);
            json.put("ck", revision);
            json.put("dk", apiLevel);
            json.put("ek", md5);
            json.put("lk", encrypted);

            json.put("jk", SoFileInfo.toJsonString(files));
        } catch (JSONException e) {
        }
        return json.toString();
    }

    /**
     * Linear search by exact file name. Returns null for an empty name, a null list or no match.
     */
    public SoFileInfo findFile(final String fileName) {
        if (files != null && !TextUtils.isEmpty(fileName)) {
            for (SoFileInfo file : files) {
                if (file.fileName.equals(fileName)) {
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Replaces a null list with an empty one, so callers always get a non-null list.
     */
    public List<SoFileInfo> getFiles() {
        if (files == null) {
            files = new ArrayList<>();
        }
        return files;
    }
}
