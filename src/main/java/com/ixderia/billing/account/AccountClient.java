/*
 * Wraps the account-scoped billing API calls as RxJava Observables for one account email. Every
 * authenticated public call first runs fetchToken, which resolves and caches the base URL and logs
 * in with the stored Login. It then flatMaps the resulting Token through a small mapper class into
 * a package-private method that makes the actual service request. The mappers only call back into
 * this client, so a public method, its mapper and its package-private sender must change together.
 * resetPassword and getAccountStatus skip the login step and call their service directly.
 */
package com.ixderia.billing.account;

import static com.ixderia.billing.rest.ServiceFactory.createBillingService;
import static com.ixderia.billing.rest.ServiceFactory.createClientEmailService;
import static com.ixderia.billing.rest.ServiceFactory.createLoginService;
import static com.ixderia.billing.rest.ServiceFactory.createPasswordService;
import static com.ixderia.billing.rest.ServiceFactory.createSignupService;

import android.text.TextUtils;

import com.ixderia.billing.BaseClient;
import com.ixderia.billing.host.HostResolver;
import com.ixderia.billing.rest.dto.request.ChangePassword;
import com.ixderia.billing.rest.dto.request.CreateSubscribe;
import com.ixderia.billing.rest.dto.request.Email;
import com.ixderia.billing.rest.dto.request.EmailClient;
import com.ixderia.billing.rest.dto.request.Login;
import com.ixderia.billing.rest.dto.response.EmailClientStatus;
import com.ixderia.billing.rest.dto.response.Status;
import com.ixderia.billing.rest.dto.response.SubscribeInfo;
import com.ixderia.billing.rest.dto.response.Token;

import okhttp3.ResponseBody;

import retrofit2.Response;

import rx.Observable;

public class AccountClient extends BaseClient {
    /**
     * Filled lazily by buildBaseUrl and reused for every later request; it stays null until the
     * first call that needs a URL.
     */
    private String baseUrl;

    private final String email;
    /**
     * Built once from the constructor email and password; the one-argument constructor leaves the
     * password null, and getAccountStatus sends this same object.
     */
    private final Login login;

    public AccountClient(String email) {
        this(email, null);
    }

    public AccountClient(String email, String password) {
        this.email = email;
        this.login = new Login(this.email, password);
    }

    public Observable<SubscribeInfo> getSubscribeInfo() {
        // A fresh login runs on each subscription, because no Token is kept between calls.
        return fetchToken()
                .flatMap(SubscribeStatusMapper.of(this));
    }

    Observable<SubscribeInfo> fetchSubscribeStatus(final Token token) {
        return createBillingService(buildBaseUrl())
                .getSubscribeStatus(token);
    }

    /**
     * packageName comes first here but last in the mapper and sender; all four are Strings, so a
     * swapped position still compiles and sends wrong values.
     */
    public Observable<Response<ResponseBody>> subscribeGoogle(String packageName, String purchaseToken, String subscriptionId, String googleId) {
        return fetchToken()
                .flatMap(SubscribeGoogleMapper.of(this, purchaseToken, subscriptionId, googleId, packageName));
    }

    Observable<Response<ResponseBody>> sendGoogleSubscribe(String purchaseToken, String subscriptionId, String googleId, String packageName, Token token) {
        return createBillingService(buildBaseUrl()).setGoogleSubscribe(token, createSubscribeRequest(purchaseToken, subscriptionId, googleId, packageName));
    }

    public Observable<Response<ResponseBody>> cancelGoogleSubscribe() {
        return fetchToken()
                .flatMap(CancelSubscribeMapper.of(this));
    }

    Observable<Response<ResponseBody>> requestCancelGoogleSubscribe(Token token) {
        return createBillingService(buildBaseUrl())
                .cancelGoogleSubscribe(token);
    }

    public Observable<EmailClientStatus> getEmailClientStatus() {
        return fetchToken()
                .flatMap(FetchEmailClientMapper.of(this));
    }

    Observable<EmailClientStatus> fetchEmailClient(Token token) {
        return createClientEmailService(buildBaseUrl())
                .fetch(token);
    }

    public Observable<EmailClientStatus> updateEmailClient(String email) {
        return fetchToken()
                .flatMap(UpdateEmailClientMapper.of(this, email));
    }

    Observable<EmailClientStatus> sendEmailClientUpdate(String email, Token token) {
        return createClientEmailService(buildBaseUrl())
                .update(token, new EmailClient(email));
    }

    public Observable<Void> changePassword(String newPassword) {
        return fetchToken()
                .flatMap(ChangePasswordMapper.of(this, newPassword));
    }

    Observable<Void> sendPasswordChange(String newPassword, Token token) {
        return createPasswordService(buildBaseUrl())
                .change(token, new ChangePassword(newPassword));
    }

    /**
     * Needs no token. The host still comes from the constructor email, not from this email
     * argument, and buildBaseUrl runs right away on the calling thread rather than at
     * subscription.
     */
    public Observable<Void> resetPassword(String email) {
        return createPasswordService(buildBaseUrl()).reset(new Email(email));
    }

    public Observable<Status> getAccountStatus() {
        // buildBaseUrl runs at call time; only the request itself waits for subscription.
        return createSignupService(buildBaseUrl())
                .checkStatus(login);
    }

    // Resolves the API base URL, then logs in against it to obtain a token.
    private Observable<Token> fetchToken() {
        // fromCallable delays host resolution until subscription, so it runs on the subscriber's
        // scheduler, and any exception from it reaches onError instead of being thrown here.
        return Observable.fromCallable(TokenCallable.of(this))
                .flatMap(LoginMapper.of(this));
    }

    Observable<Token> requestLogin(String baseUrl) {
        return createLoginService(baseUrl)
                .login(login);
    }

    private CreateSubscribe createSubscribeRequest(String purchaseToken, String subscriptionId, String googleId, String packageName) {
        CreateSubscribe subscribe = new CreateSubscribe();
        subscribe.purchaseToken = purchaseToken;
        subscribe.subscriptionId = subscriptionId;
        subscribe.packageName = packageName;
        subscribe.googleId = googleId;
        return subscribe;
    }

    final String buildBaseUrl() {
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = String.format("https://%s/api.php/", HostResolver.resolve(getHostAddress(this.email)));
        }
        return baseUrl;
    }
}
