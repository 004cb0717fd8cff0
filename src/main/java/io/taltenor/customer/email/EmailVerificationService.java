/*
 * Issues and checks six-digit email verification codes. createOtp stores a fresh code in a
 * Redisson map cache named after the email address, with a configured time-to-live, and
 * createAndSendOtp also mails that code through EmailNotificationService. verifyOtp reads the same
 * map and reports one of four results. When test passwords are enabled, the fixed words valid,
 * expired and failed decide the result before any lookup.
 */
package io.taltenor.customer.email;

import jakarta.validation.constraints.NotNull;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class EmailVerificationService {

    public static final String CACHE_KEY_OTP = "otp";
    public static final String EXPIRED_OTP = "expired";
    public static final String VALID_OTP = "valid";
    public static final String FAILED_OTP = "failed";
    private static final SecureRandom random = new SecureRandom();

    private final EmailNotificationService emailNotificationService;
    private final RedissonClient redisClient;
    private final Integer otpExpirationInterval;
    private final Boolean testPasswordsEnabled;

    /**
     * Outcomes of verifyOtp: SUCCESS means the code matched and FAILURE means it did not. EXPIRED
     * means the map has entries but no otp key, and INVALID means the map is empty.
     */
    public enum Result {
        SUCCESS,
        FAILURE,
        EXPIRED,
        INVALID,
    }

    @Autowired
    public EmailVerificationService(EmailNotificationService emailNotificationService,
                                    RedissonClient redisClient,
                                    @Value("${io.taltenor.customer.email.verification.otpexpiryinterval.seconds}")
                                    Integer otpExpirationInterval,
                                    @Value("${io.taltenor.customer.email.verification.test-passwords-enabled:false}")
                                    Boolean testPasswordsEnabled) {
        this.emailNotificationService = emailNotificationService;
        this.redisClient = redisClient;
        this.otpExpirationInterval = otpExpirationInterval;
        this.testPasswordsEnabled = testPasswordsEnabled;
    }

    public String createOtp(@NotNull String emailId) {
        String otp = generateOTP();
        RMapCache<String, String> emailVerificationStore = redisClient.getMapCache(emailId);
        // Clearing first means only the newest code for this address can verify. An earlier code
        // is gone even if its time-to-live had not run out.
        emailVerificationStore.clear(); // Remove any existing entry
        // The entry lives for otpExpirationInterval seconds, the same value the email shows in
        // minutes.
        emailVerificationStore.put(CACHE_KEY_OTP, otp, otpExpirationInterval, TimeUnit.SECONDS);
        return otp;

    }
    public String createAndSendOtp(@NotNull String emailId) throws UnsupportedEncodingException {
        String otp = createOtp(emailId);
        emailNotificationService.sendOTP(otp, emailId, otpExpirationInterval);
        // Returns the address it was given, not the code, so callers of this method never see the
        // OTP.
        return emailId;
    }

    public Result verifyOtp(@NotNull String email, String otp) {
        // Test words are compared ignoring case. Any other input, including a real six-digit code,
        // falls through to the normal lookup.
        if (testPasswordsEnabled) {
            if (VALID_OTP.equalsIgnoreCase(otp)) {
                return Result.SUCCESS;
            } else if (EXPIRED_OTP.equalsIgnoreCase(otp)) {
                return Result.EXPIRED;
            } else if (FAILED_OTP.equalsIgnoreCase(otp)) {
                return Result.FAILURE;
            }
        }
        // An empty map gives INVALID, and a map without the otp key gives EXPIRED. Otherwise the
        // stored code is compared exactly with the input: stored 482913 with input 482913 gives
        // SUCCESS, and input 482914 gives FAILURE.
        return Optional.ofNullable(redisClient.<String, String>getMapCache(email))
                .filter(cache -> !cache.isEmpty())
                .map(cache ->
                        Optional.ofNullable(cache.get(CACHE_KEY_OTP))
                                .map(value -> {
                                    if (value.equals(otp)) {
                                        return Result.SUCCESS;
                                    } else {
                                        return Result.FAILURE;
                                    }
                                })
                                .orElse(Result.EXPIRED)
                )
                .orElse(Result.INVALID);
    }

    private String generateOTP() {
        // nextInt(900000) yields 0 to 899999, so the code always falls between 100000 and 999999
        // and never starts with a zero.
        int otp = 100000 + random.nextInt(900000);
        return String.valueOf(otp);
    }
}
