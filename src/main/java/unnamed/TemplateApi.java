/*
 * Requests the rendered form of a template by id; an id that Validator.requireNonEmpty rejects is
 * reported as ILLEGAL_ARGUMENT instead of being sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class TemplateApi {
    private TemplateApi() {}

    /**
     * テンプレートのIDを指定して，レンダリングされたテンプレートを取得する。
     * @param templateId 取得するテンプレートのID
     * @param callback レスポンスのコールバック
     */
    public static void renderTemplate(String templateId, ResponseCallback callback) {
        try {
            Validator.requireNonEmpty(templateId);
        } catch (IllegalArgumentException e) {
            ErrorResponder.respondWithError(callback, SakashoErrorCode.ILLEGAL_ARGUMENT, null);
            return;
        }

        StringBuilder uri = new StringBuilder();
        // The id is URL-encoded as a path segment, so id welcome gives
        // /v1/template/welcome/rendered.
        uri.append("/v1/template/")
                .append(UrlUtil.urlEncode(templateId))
                .append("/rendered");

        new SakashoRequest()
                .setApiPath(uri.toString())
                .send(new CookedResponseDelegate(callback));
    }
}
