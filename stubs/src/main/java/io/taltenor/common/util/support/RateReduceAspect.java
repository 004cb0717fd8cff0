/*
 * Replacement of the maker's common library (not the real thing): the aspect that runs
 * @RateReduce methods. The lock itself is taken by the project's own ScheduledWorker bean
 * (Redisson tryLock without waiting, lease = the duration).
 */
package io.taltenor.common.util.support;

import io.taltenor.customer.util.ScheduledWorker;

import java.lang.reflect.Method;
import java.time.Duration;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.convert.DurationStyle;
import org.springframework.context.expression.MethodBasedEvaluationContext;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.env.Environment;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

@Aspect
public class RateReduceAspect {

    private final ObjectProvider<ScheduledWorker> scheduledWorker;
    private final Environment environment;
    private final ExpressionParser parser = new SpelExpressionParser();
    private final ParameterNameDiscoverer parameterNames = new DefaultParameterNameDiscoverer();

    public RateReduceAspect(ObjectProvider<ScheduledWorker> scheduledWorker, Environment environment) {
        this.scheduledWorker = scheduledWorker;
        this.environment = environment;
    }

    /** The annotated methods return void: a skipped call simply returns. */
    @Around("@annotation(rateReduce)")
    public Object reduce(ProceedingJoinPoint joinPoint, RateReduce rateReduce) {
        Method method = ((MethodSignature) joinPoint.getSignature()).getMethod();
        var context = new MethodBasedEvaluationContext(joinPoint.getTarget(), method, joinPoint.getArgs(),
                parameterNames);
        String name = parser.parseExpression(rateReduce.name()).getValue(context, String.class);
        String lockName = parser.parseExpression(rateReduce.lockName()).getValue(context, String.class);
        Duration lease = DurationStyle.detectAndParse(
                environment.resolveRequiredPlaceholders(rateReduce.durationString()));
        scheduledWorker.getObject().execute(name, lockName, lease, () -> {
            try {
                joinPoint.proceed();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            }
        });
        return null;
    }
}
