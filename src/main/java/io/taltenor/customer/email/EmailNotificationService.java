/*
 * Builds and sends the one-time-passcode verification email. sendOTP fills in the sender,
 * recipient and configured subject, then loads an HTML template from the classpath. It puts the
 * send date, the code and the expiry in minutes into that template and hands the finished message
 * to the mailer. When no Mailer bean exists, the optional stays empty and the message is only
 * logged, so the service works without mail configuration.
 */
package io.taltenor.customer.email;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.simplejavamail.api.email.Email;
import org.simplejavamail.api.email.EmailPopulatingBuilder;
import org.simplejavamail.api.mailer.Mailer;
import org.simplejavamail.email.EmailBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class EmailNotificationService {

    /**
     * Literal placeholders in the template; String.replace swaps every occurrence of each one.
     */
    private static final String DATE = "{Date}";
    private static final String OTP = "{OTP}";
    private static final String OTP_EXPIRY_INTERVAL = "{OTP_EXPIRY_INTERVAL}";

    /**
     * Prints an abbreviated weekday, a two-digit day, an abbreviated month and a four-digit year.
     * It uses the JVM's default time zone, which is needed because an Instant carries no zone of
     * its own.
     */
    private final DateTimeFormatter emailDateFormatter = DateTimeFormatter.ofPattern("EEE, dd-MMM yyyy").withZone(ZoneId.systemDefault());
    /**
     * Empty when no Mailer is configured, which switches sendOTP to log-only mode.
     */
    private final Optional<Mailer> mailer;
    private final ResourceLoader resourceLoader;
    private final String emailFromAddress;
    private final String emailFromName;
    private final String otpVerificationEmailSubject;

    @Autowired
    public EmailNotificationService(Optional<Mailer> mailer,
                                    ResourceLoader resourceLoader,
                                    @Value("${io.taltenor.customer.email.name}") String emailFromName,
                                    @Value("${io.taltenor.customer.email.from}") String emailFromAddress,
                                    @Value("${io.taltenor.customer.email.verification.subject}") String otpVerificationEmailSubject) {
        this.mailer = mailer;
        this.resourceLoader = resourceLoader;
        this.emailFromName = emailFromName;
        this.emailFromAddress = emailFromAddress;
        this.otpVerificationEmailSubject = otpVerificationEmailSubject;
    }

    /**
     * The expiry arrives in seconds and is shown in whole minutes by integer division, so 300
     * becomes 5 and 90 becomes 1. The declared exception comes from building the sender address
     * with a display name through InternetAddress.
     */
    public void sendOTP(String otp, String emailId, Integer otpExpiryInterval) throws UnsupportedEncodingException {
        EmailPopulatingBuilder emailBuilder = EmailBuilder.startingBlank()
                .from(new InternetAddress(emailFromAddress, emailFromName))
                .to(emailId)
                .withSubject(otpVerificationEmailSubject);
        // Resolves to classpath:email/EmailVerificationOTP.html. A missing or unreadable file
        // throws IllegalStateException before anything is sent.
        String template = getEmailTemplate("EmailVerificationOTP");
        String content = getEmailVerificationOTPContent(template, otp, otpExpiryInterval / 60);

        Email email = emailBuilder
                .withHTMLText(content)
                .buildEmail();

        if (mailer.isPresent()) {
            mailer.get().sendMail(email);
        } else {
            log.info("Configured in LOG-ONLY mode.  Email that would have been sent: {}", email);
        }
    }

    private String getEmailTemplate(String filename) {
        // The template is read whole as UTF-8, and try-with-resources closes the reader whether or
        // not the read succeeds.
        Resource template = resourceLoader.getResource("classpath:email/" + filename + ".html");
        if (!template.exists()) {
            throw new IllegalStateException("Invalid email template filename: " + filename);
        }
        try (Reader reader = new InputStreamReader(template.getInputStream(), Charsets.UTF_8)) {
            return CharStreams.toString(reader);
        } catch (IOException e) {
            throw new IllegalStateException("Failed loading email template: " + filename, e);
        }
    }

    /**
     * Placeholders are matched as plain text, not as patterns. If the template lacks one of them,
     * that value simply does not appear in the email.
     */
    private String getEmailVerificationOTPContent(String template,String otp, Integer otpExpiryMinutes) {
        return template.replace(DATE, emailDateFormatter.format(Instant.now()))
                .replace(OTP, otp)
                .replace(OTP_EXPIRY_INTERVAL, otpExpiryMinutes.toString());
    }
}
