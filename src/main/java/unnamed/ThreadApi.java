/*
 * Client calls for a bulletin board of threads, comments and marks. Each public method checks its
 * arguments, builds a path under /v1/bbs with query parameters or a JSON body, and sends it with
 * SakashoRequest, which passes results to the callback through CookedResponseDelegate. Bad
 * arguments never throw to the caller; they are reported at once to the same callback as
 * ILLEGAL_ARGUMENT, and no request is sent. Create and update share buildThreadBody or
 * buildCommentBody, so fields are omitted by the same rules in both.
 */
package unnamed;

import java.util.Arrays;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スレッド機能のAPIを提供する。
 */
public class ThreadApi {
    /**
     * Sentinel that callers pass for readPlayerIds, writePlayerIds or updatePlayerIds to keep that
     * list out of the thread body; null has the same effect.
     */
    public static final int[] UNSET_IDS = { -1 };

    private ThreadApi() {
        //インスタンス化禁止
    }

    /**
     * Zero counts as valid; only negative ids are rejected.
     */
    private static boolean isValidId(int id) {
        return id >= 0;
    }

    /**
     * Mark ids and mark types pass when they are 0 or greater.
     */
    private static boolean isValidMarkId(int markId) {
        return markId >= 0;
    }

    /**
     * threadId 42 gives "/v1/bbs/threads/42". A StringBuilder is returned so that callers can
     * append more path segments or a query string.
     */
    private static StringBuilder threadPath(int threadId) throws IllegalArgumentException {
        if (!isValidId(threadId)) {
            throw new IllegalArgumentException();
        }
        StringBuilder path = new StringBuilder("/v1/bbs");
        path.append("/threads/").append(threadId);
        return path;
    }

    private static StringBuilder commentPath(int threadId, int commentId)
            throws IllegalArgumentException {
        // Both ids must pass: threadId 42 and commentId 7 give "/v1/bbs/threads/42/comments/7".
        if (!(isValidId(threadId) && isValidId(commentId))) {
            throw new IllegalArgumentException();
        }
        StringBuilder path = new StringBuilder("/v1/bbs");
        path.append("/threads/").append(threadId).append("/comments/").append(commentId);
        return path;
    }

    /**
     * 書き込まれたコメントを取得する。
     * @param threadId
     * @param commentId
     * @param callback
     */
    public static void getComment(int threadId, int commentId, ResponseCallback callback) {
        // The IllegalArgumentException from the path helper is turned into a callback result here
        // rather than thrown; every public method here does the same.
        StringBuilder path;
        try {
            path = commentPath(threadId, commentId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // No HTTP method code or body is set here, as in listComments, listCommentMarks and
        // listThreads.
        new SakashoRequest().setApiPath(path.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定したスレッド内のコメントリストを取得する。
     *
     * @param threadId
     *            コメントを取得するスレッドのID
     * @param writerId
     *            絞り込みに使用する投稿者ID。0なら絞り込みなし。
     * @param excludeDeleted
     *            コメントリストから削除されたコメントを除外したい場合はtrue
     * @param sortOrder
     *            Result のソート順序<br>
     *            0: Sort in descending order.<br>
     *            1: Sort in ascending order.
     * @param page
     * @param ipp
     *            コメントリストの一度に取得する件数。
     * @param callback
     */
    public static void listComments(final int threadId,
            final int writerId,
            final boolean excludeDeleted,
            final int sortOrder,
            final int page,
            final int ipp,
            final ResponseCallback callback) {
        StringBuilder path;
        try {
            path = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // page and ipp are appended unchecked, negative values included. Only sortOrder is
        // validated, and a bad value abandons the partly built path without sending anything.
        path.append("?page=").append(page).append("&ipp=").append(ipp).append("&sort_order=");
        // sortOrder 0 becomes desc and 1 becomes asc; anything else ends the call with
        // ILLEGAL_ARGUMENT.
        switch (sortOrder) {
        case 0:
            path.append("desc");
            break;
        case 1:
            path.append("asc");
            break;
        default:
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // writerId 0 means no filter, and any other value, negative included, is sent. With
        // threadId 5, page 1, ipp 20, sortOrder 0, writerId 9 and excludeDeleted true, the path is
        // "/v1/bbs/threads/5?page=1&ipp=20&sort_order=desc&writer_id=9&exclude_deleted=1".
        if (writerId != 0) {
            path.append("&writer_id=").append(writerId);
        }

        // exclude_deleted is sent only when true, as the value 1; false adds nothing.
        if (excludeDeleted) {
            path.append("&exclude_deleted=1");
        }

        new SakashoRequest().setApiPath(path.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 指定されたコメントについたマークリストを取得する。
     *
     * @param threadId
     *            マークのついたコメントのスレッドID
     * @param commentId
     *            マークリストを取得したいコメントのID
     * @param markId
     *            マークの種類を指定。
     * @param page
     * @param ipp
     * @param callback
     */
    public static void listCommentMarks(final int threadId,
                                        final int commentId,
                                        final int markId,
                                        final int page,
                                        final int ipp,
                                        final ResponseCallback callback) {
        // markId is checked before the ids. Whichever check fails first, the callback gets a
        // single ILLEGAL_ARGUMENT and the method returns.
        if (!isValidMarkId(markId)) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path;
        try {
            // Here the mark id goes into the path, as in
            // "/v1/bbs/threads/5/comments/7/marks/2?page=1&ipp=10", whereas postMark sends it in
            // the body.
            path = commentPath(threadId, commentId).append("/marks/").append(markId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        path.append("?page=").append(page).append("&ipp=").append(ipp);

        new SakashoRequest().setApiPath(path.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 複数の条件でスレッドリストを取得する。
     *
     * @param filterOp
     *            スレッドの絞り込み条件を and で行う (0) か、 or で行う(1)か。
     * @param threadOwnerId
     *            絞り込み条件。スレッドのオーナーID。0なら指定なし。
     * @param threadGroup
     *            絞り込み条件。スレッドグループ名。null なら指定なし。
     * @param excludeBlocked
     *            絞り込み条件。ユーザがブロックしているユーザのスレッドを除外するならtrue。
     * @param sortBy
     *            ソート順。0: last_comment_written_at (最新コメントの投稿順) 1:
     *            last_comment_updated_at (最新コメントの更新順) 2:
     *            thread_created_at (スレッド作成順) 3: thread_score (スレッドのスコア順)
     * @param sortOrder
     *            ソート順。0: desc, 1: asc
     * @param page
     * @param ipp
     * @param callback
     */
    public static void listThreads(final int filterOp,
                                   final int threadOwnerId,
                                   final String threadGroup,
                                   final boolean excludeBlocked,
                                   final int sortBy,
                                   final int sortOrder,
                                   final int page,
                                   final int ipp,
                                   final ResponseCallback callback) {
        // No id is validated here, only the three code parameters, and a bad one returns before
        // anything is sent. Parameters are appended in a fixed order: page, ipp, filter_op, the
        // optional filters, sort_by, then sort_order.
        StringBuilder path = new StringBuilder();
        path.append("/v1/bbs/threads")
                .append("?page=").append(page)
                .append("&ipp=").append(ipp)
                .append("&filter_op=");

        // filterOp 0 becomes and, and 1 becomes or.
        switch (filterOp) {
        case 0:
            path.append("and");
            break;
        case 1:
            path.append("or");
            break;
        default:
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // 0 means no owner filter; any other value is sent as is.
        if (threadOwnerId != 0) {
            path.append("&filter_by_thread_owner_id=").append(threadOwnerId);
        }

        if (threadGroup != null) {
            // The group name is URL-encoded as UTF-8, so "my group" is sent as "my+group"; the
            // numeric values need no encoding.
            path.append("&filter_by_thread_group=").append(UrlUtil.urlEncode(threadGroup));
        }

        if (excludeBlocked) {
            path.append("&exclude_blocked_threads=1");
        }

        path.append("&sort_by=");
        // With filterOp 1, sortBy 3, sortOrder 0 and no optional filters, the path ends
        // "&filter_op=or&sort_by=thread_score&sort_order=desc".
        switch (sortBy) {
        case 0:
            path.append("last_comment_written_at");
            break;
        case 1:
            path.append("last_comment_updated_at");
            break;
        case 2:
            path.append("thread_created_at");
            break;
        case 3:
            path.append("thread_score");
            break;
        default:
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        path.append("&sort_order=");
        // Same 0 to desc and 1 to asc mapping as listComments.
        switch (sortOrder) {
        case 0:
            path.append("desc");
            break;
        case 1:
            path.append("asc");
            break;
        default:
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        new SakashoRequest().setApiPath(path.toString())
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * スレッドを作成する。
     *
     * @param title
     *            スレッドのタイトルを指定。null の場合 invalid argument。
     * @param detail
     *            スレッドの詳細を指定。null ならば設定なし。
     * @param threadGroup
     * @param extra
     *            固有データを指定。null ならば設定なし。
     * @param minimumCommentBytes
     *            コメントの最小バイト数の下限値を指定。負の値ならば設定なし。
     * @param maximumCommentBytes
     *            コメントの最大バイト数の上限値を指定。負の値ならば設定なし。
     * @param maximumComments
     *            スレッド上に書き込める最大のコメントの件数。負の値ならば設定なし。
     * @param expireDays
     *            スレッドの有効期限を日単位で指定。負の値ならば設定なし。
     * @param threadScore
     *            スレッドのスコアを指定。
     * @param readPlayerIds
     * @param writePlayerIds
     * @param updatePlayerIds
     * @param applyOwnerBlacklist
     *            作成したスレッドに対してプレイヤーのブラックリストを設置するなら 0 以外、しないなら 0。負の値ならば設定なし。
     * @param callback
     */
    public static void createThread(final String title,
                                    final String detail,
                                    final String threadGroup,
                                    final String extra,
                                    final int minimumCommentBytes,
                                    final int maximumCommentBytes,
                                    final int maximumComments,
                                    final int expireDays,
                                    final int threadScore,
                                    final int[] readPlayerIds,
                                    final int[] writePlayerIds,
                                    final int[] updatePlayerIds,
                                    final int applyOwnerBlacklist,
                                    final ResponseCallback callback) {
        // title is the only required field on create; updateThread has no such check, and a null
        // title there simply drops out of the body.
        if (title == null) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // No id in the path: a new thread is posted to the collection path.
        StringBuilder path = new StringBuilder().append("/v1/bbs/threads");
        JSONObject body;
        try {
            // Arguments are forwarded in the order of buildThreadBody's parameters. Several are
            // adjacent ints, so swapping two of them would still compile.
            body = buildThreadBody(title,
                                   detail,
                                   threadGroup,
                                   extra,
                                   minimumCommentBytes,
                                   maximumCommentBytes,
                                   maximumComments,
                                   expireDays,
                                   threadScore,
                                   readPlayerIds,
                                   writePlayerIds,
                                   updatePlayerIds,
                                   applyOwnerBlacklist);
        } catch (JSONException e) {
            // A JSONException while building the body is reported as INTERNAL_CLIENT_ERROR with
            // the message "System error", not as ILLEGAL_ARGUMENT.
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // Method code 1 is shared with createComment; the update and mark calls use 2, and the
        // deletes use 3.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    private static JSONObject buildThreadBody(String title,
                                              String detail,
                                              String threadGroup,
                                              String extra,
                                              int minimumCommentBytes,
                                              int maximumCommentBytes,
                                              int maximumComments,
                                              int expireDays,
                                              int threadScore,
                                              int[] readPlayerIds,
                                              int[] writePlayerIds,
                                              int[] updatePlayerIds,
                                              int applyOwnerBlacklist) throws JSONException {
        // Shared by createThread and updateThread: null strings and negative ints are left out, so
        // those fields are absent from the request body.
        JSONObject body = new JSONObject();
        if (title != null) {
            body.put("title", title);
        }
        if (detail != null) {
            body.put("detail", detail);
        }
        if (threadGroup != null) {
            body.put("thread_group", threadGroup);
        }
        if (extra != null) {
            body.put("extra", extra);
        }
        // A value of 0 is sent as 0; only -1 or lower omits the key.
        if (minimumCommentBytes >= 0) {
            body.put("min_comment_bytes", minimumCommentBytes);
        }
        if (maximumCommentBytes >= 0) {
            body.put("max_comment_bytes", maximumCommentBytes);
        }
        if (maximumComments >= 0) {
            body.put("max_comments", maximumComments);
        }
        if (expireDays >= 0) {
            body.put("expire_days", expireDays);
        }
        // thread_score has no "not set" value and is always written, so every update also sends a
        // score.
        body.put("thread_score", threadScore);

        putIdArray(readPlayerIds, "read_player_ids", body);
        putIdArray(writePlayerIds, "write_player_ids", body);
        putIdArray(updatePlayerIds, "update_player_ids", body);
        // Three-way flag: a negative value omits the key, 0 sends false, and any positive value
        // sends true, so 2 becomes "apply_owner_blacklist": true.
        if (applyOwnerBlacklist >= 0) {
            body.put("apply_owner_blacklist", applyOwnerBlacklist != 0);
        }
        return body;
    }

    // null または UNSET_IDS の場合は送信しない
    private static void putIdArray(int[] ids, String key, JSONObject body) throws JSONException {
        // Arrays.equals compares contents, so any one-element array holding -1 is skipped, not
        // only UNSET_IDS itself. An empty array is sent as [], {3, 4} becomes [3,4], and {-1, 5}
        // is sent as [-1,5].
        if (ids != null && !Arrays.equals(ids, UNSET_IDS)) {
            JSONArray array = new JSONArray();
            // Ids are added in array order, and duplicates and negatives are kept.
            for (int id : ids) {
                array.put(id);
            }
            body.put(key, array);
        }
    }

    /**
     * 新しくコメントを書き込む。
     *
     * @param threadId
     *            コメントの対象となるスレッドID。
     * @param content
     *            コメントの本文を指定。null の場合 invalid argument。
     * @param nickname
     *            ユーザーのニックネームを指定。
     * @param extra
     *            固有データを指定。 null ならば設定なし。
     * @param replyTo
     *            宛先のコメントID。0ならば設定なし。
     * @param sage
     *            投稿時にsageるならtrue。
     * @param callback
     */
    public static void createComment(final int threadId,
                                     final String content,
                                     final String nickname,
                                     final String extra,
                                     final int replyTo,
                                     final boolean sage,
                                     final ResponseCallback callback) {
        // content is checked before the thread id, and both failures give the same
        // ILLEGAL_ARGUMENT result.
        if (content == null) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path;
        try {
            path = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject body;
        try {
            body = buildCommentBody(content, nickname, extra, replyTo, sage);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // Posted to the thread path, such as "/v1/bbs/threads/5", with method code 1 and a body
        // like {"content":"hi","sage":false}.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(1)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    private static JSONObject buildCommentBody(String content,
                                               String nickname,
                                               String extra,
                                               int replyTo,
                                               boolean sage) throws JSONException {
        JSONObject body = new JSONObject();
        // The null check matters only for updateComment, which allows a null content so that the
        // key is left out.
        if (content != null) {
            body.put("content", content);
        }
        if (nickname != null) {
            body.put("nickname", nickname);
        }
        if (extra != null) {
            body.put("extra", extra);
        }
        // replyTo 0 omits reply_to, but sage is always sent, so an update always carries sage as
        // well.
        if (replyTo != 0) {
            body.put("reply_to", replyTo);
        }
        body.put("sage", sage);
        return body;
    }

    /**
     * 書き込み済みのスレッドを更新する。
     *
     * @param threadId
     *            更新対象のスレッドID。
     * @param title
     *            新しいタイトルを指定。null ならば設定なし。
     * @param detail
     *            新しい詳細を指定。null ならば設定なし。
     * @param threadGroup
     *            新しいスレッドグループを指定。null ならば設定なし。
     * @param extra
     *            固有データを指定。 null ならば設定なし。
     * @param minimumCommentBytes
     *            コメントの最小バイト数。負の値ならば設定なし。
     * @param maximumCommentBytes
     *            コメントの最大バイト数。負の値ならば設定なし。
     * @param maximumComments
     *            スレッド上に書き込める最大のコメントの件数を更新する。負の値ならば設定なし。
     * @param expireDays
     *            スレッドの有効期限。負の値ならば設定なし。
     * @param threadScore
     *            スレッドのスコア。
     * @param readPlayerIds
     * @param writePlayerIds
     * @param updatePlayerIds
     * @param applyOwnerBlacklist
     *            スレッドに対してプレイヤーのブラックリストを設置するなら 0 以外、しないなら 0。負の値ならば設定なし。
     * @param callback
     */
    public static void updateThread(final int threadId,
                                    final String title,
                                    final String detail,
                                    final String threadGroup,
                                    final String extra,
                                    final int minimumCommentBytes,
                                    final int maximumCommentBytes,
                                    final int maximumComments,
                                    final int expireDays,
                                    final int threadScore,
                                    final int[] readPlayerIds,
                                    final int[] writePlayerIds,
                                    final int[] updatePlayerIds,
                                    final int applyOwnerBlacklist,
                                    final ResponseCallback callback) {
        // Unlike createThread, no field is required here; only the thread id is validated.
        StringBuilder path;
        try {
            path = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject body;
        try {
            body = buildThreadBody(title,
                                   detail,
                                   threadGroup,
                                   extra,
                                   minimumCommentBytes,
                                   maximumCommentBytes,
                                   maximumComments,
                                   expireDays,
                                   threadScore,
                                   readPlayerIds,
                                   writePlayerIds,
                                   updatePlayerIds,
                                   applyOwnerBlacklist);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // Method code 2 with the full thread body, sent on the thread's own path.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 過去に投稿したコメントを編集する。
     *
     * @param threadId
     *            コメントの対象となるスレッドID。
     * @param commentId
     *            編集対象のコメントのID
     * @param content
     *            新しい本文。null ならば設定なし。
     * @param nickname
     *            新しい ニックネーム。null ならば設定なし。
     * @param extra
     *            新しい固有データ。null ならば設定なし。
     * @param replyTo
     *            宛先のコメントID。0ならば設定なし。
     * @param sage
     *            sageるならtrue。
     * @param callback
     */
    public static void updateComment(final int threadId,
                                     final int commentId,
                                     final String content,
                                     final String nickname,
                                     final String extra,
                                     final int replyTo,
                                     final boolean sage,
                                     final ResponseCallback callback) {
        // Only the two ids are validated; every body field may be null or 0 and is then omitted,
        // except sage.
        StringBuilder path;
        try {
            path = commentPath(threadId, commentId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject body;
        try {
            body = buildCommentBody(content, nickname, extra, replyTo, sage);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        // Method code 2 on the comment path, matching updateThread on the thread path.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 書き込まれたコメントにマークをつける。
     *
     * @param threadId
     *            マークのついたコメントのスレッドID
     * @param commentId
     *            マークにつけたいコメントのID
     * @param markType
     *            つけたいマークの種類を指定。
     * @param callback
     */
    public static void markComment(final int threadId, final int commentId, final int markType, final ResponseCallback callback) {
        // mark and unmark differ only in the body key passed to postMark.
        postMark(threadId, commentId, markType, "mark_type", callback);
    }

    /**
     * 書き込まれたコメントからマークを外す。
     *
     * @param threadId
     *            マークのついたコメントのスレッドID
     * @param commentId
     *            マークを外したいコメントのID
     * @param unmarkType
     *            外したいマークの種類を指定。
     * @param callback
     */
    public static void unmarkComment(final int threadId, final int commentId, final int unmarkType, final ResponseCallback callback) {
        postMark(threadId, commentId, unmarkType, "unmark_type", callback);
    }

    private static void postMark(final int threadId,
                                 final int commentId,
                                 final int markType,
                                 String markTypeKey,
                                 final ResponseCallback callback) {
        // The mark type must be 0 or greater and is checked before the ids.
        if (!isValidMarkId(markType)) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder path;
        try {
            // This path has no mark id, unlike the one listCommentMarks builds.
            path = commentPath(threadId, commentId).append("/marks");
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        JSONObject body = new JSONObject();
        try {
            // The body holds a single key, such as {"mark_type":3} or {"unmark_type":3}, and is
            // sent with method code 2 to ".../comments/7/marks".
            body.put(markTypeKey, markType);
        } catch (JSONException e) {
            ErrorResponder.respondWithMessage(callback, "System error");
            return;
        }

        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(2)
                .setRequestBody(new CookedRequestBody(body.toString()))
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 書き込み済みのスレッドを削除済みにする。
     *
     * @param threadId
     *            削除対象のスレッドのID
     * @param callback
     */
    public static void deleteThread(final int threadId, final ResponseCallback callback) {
        StringBuilder path;
        try {
            path = threadPath(threadId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Method code 3 with no body; the id is only in the path.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(callback));
    }

    /**
     * 書き込み済みのコメントを削除済みにする。
     *
     * @param threadId
     *            コメントのスレッドのスレッドID
     * @param commentId
     *            削除対象のコメントのID
     * @param callback
     */
    public static void deleteComment(final int threadId, final int commentId, final ResponseCallback callback) {
        StringBuilder path;
        try {
            path = commentPath(threadId, commentId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        // Same as deleteThread but on the comment path, so both ids must be 0 or greater.
        new SakashoRequest().setApiPath(path.toString())
                .setHttpMethod(3)
                .send(new CookedResponseDelegate(callback));
    }
}
