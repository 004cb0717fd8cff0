// Replacement of the maker's process library: the engine bean, the advice around the process beans' public
// entry steps, and the registration of the @Process classes as beans.
package io.taltenor.processing.config;

import io.taltenor.processing.ProcessEngine;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;
import io.taltenor.processing.tracking.ProcessListener;

import java.lang.reflect.Modifier;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

@Configuration(proxyBeanMethods = false)
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class ProcessingConfiguration {

    @Bean
    public ProcessEngine processEngine(ObjectProvider<ProcessListener> listeners,
                                       @Value("${io.taltenor.processing.threads:8}") int threads) {
        return new ProcessEngine(listeners, threads);
    }

    /** The engine is looked up at the first call, so creating this advisor creates none of the engine's listeners early. */
    @Bean
    public static Advisor processEntryStepAdvisor(ObjectProvider<ProcessEngine> engine) {
        MethodInterceptor interceptor = invocation -> Modifier.isPublic(invocation.getMethod().getModifiers())
            ? engine.getObject().start(invocation)
            : invocation.proceed();
        return new DefaultPointcutAdvisor(new AnnotationMatchingPointcut(Process.class, Step.class), interceptor);
    }

    /** @Process classes are not components; they are registered here under their uncapitalised simple name. */
    public static class ProcessRegistrar implements ImportBeanDefinitionRegistrar {
        @Override
        public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
            ClassPathBeanDefinitionScanner scanner = new ClassPathBeanDefinitionScanner(registry, false);
            scanner.addIncludeFilter(new AnnotationTypeFilter(Process.class));
            scanner.setBeanNameGenerator((definition, beanRegistry) ->
                StringUtils.uncapitalize(ClassUtils.getShortName(definition.getBeanClassName())));
            scanner.scan(ClassUtils.getPackageName(metadata.getClassName()));
        }
    }
}
