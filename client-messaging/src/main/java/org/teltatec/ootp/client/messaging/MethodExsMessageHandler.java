/*
 * Routes incoming messages to annotated handler methods in Spring beans by the message's "type"
 * header, not by destination. Beans marked @Component or @Controller are scanned for
 * @MessageMapping methods. Every mapping is registered under one fixed destination, and every
 * message is looked up under that same destination. So all mappings become candidates, and
 * getMatchingMapping keeps those whose values contain the header. Arguments are resolved from
 * headers, the message and its payload, and whatever a handler method returns is discarded.
 */
package org.teltatec.ootp.client.messaging;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.MethodParameter;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.core.convert.ConversionService;
import org.springframework.format.support.DefaultFormattingConversionService;
import org.springframework.lang.Nullable;
import org.springframework.messaging.Message;
import org.springframework.messaging.converter.MessageConverter;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.handler.annotation.support.AnnotationExceptionHandlerMethodResolver;
import org.springframework.messaging.handler.annotation.support.DestinationVariableMethodArgumentResolver;
import org.springframework.messaging.handler.annotation.support.HeaderMethodArgumentResolver;
import org.springframework.messaging.handler.annotation.support.HeadersMethodArgumentResolver;
import org.springframework.messaging.handler.annotation.support.MessageMethodArgumentResolver;
import org.springframework.messaging.handler.annotation.support.PayloadMethodArgumentResolver;
import org.springframework.messaging.handler.invocation.AbstractExceptionHandlerMethodResolver;
import org.springframework.messaging.handler.invocation.AbstractMethodMessageHandler;
import org.springframework.messaging.handler.invocation.HandlerMethodArgumentResolver;
import org.springframework.messaging.handler.invocation.HandlerMethodReturnValueHandler;
import org.springframework.messaging.simp.annotation.support.PrincipalMethodArgumentResolver;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;

public class MethodExsMessageHandler extends AbstractMethodMessageHandler<MessageMapping> {
    /**
     * The single lookup key: mappings are registered under it and messages are looked up by it, so
     * destinations never narrow the candidates.
     */
    public static final String DEFAULT_DESTINATION = "default";

    /**
     * Only read when the argument resolvers are built, so it must be set before the handler
     * initialises; a later change does not reach resolvers already created.
     */
    private MessageConverter messageConverter;
    /**
     * Converts header values and destination variables to the declared parameter types.
     */
    private ConversionService conversionService = new DefaultFormattingConversionService();
    /**
     * Given to the payload resolver and may stay null.
     */
    @Nullable
    private Validator validator;

    public MessageConverter getMessageConverter() {
        return messageConverter;
    }

    public void setMessageConverter(MessageConverter messageConverter) {
        this.messageConverter = messageConverter;
    }

    public ConversionService getConversionService() {
        return conversionService;
    }

    public void setConversionService(ConversionService conversionService) {
        this.conversionService = conversionService;
    }

    @Nullable
    public Validator getValidator() {
        return validator;
    }

    public void setValidator(@Nullable Validator validator) {
        this.validator = validator;
    }

    @Override
    protected List<? extends HandlerMethodArgumentResolver> initArgumentResolvers() {

        ApplicationContext context = getApplicationContext();
        // A bean factory is only taken from a configurable context; otherwise the header resolver
        // gets null.
        ConfigurableListableBeanFactory beanFactory = context instanceof ConfigurableApplicationContext ? ((ConfigurableApplicationContext) context) .getBeanFactory() : null;

        List<HandlerMethodArgumentResolver> resolvers = new ArrayList<>();

        // Annotation-based argument resolution
        resolvers.add(new HeaderMethodArgumentResolver(conversionService, beanFactory));
        resolvers.add(new HeadersMethodArgumentResolver());
        resolvers.add(new DestinationVariableMethodArgumentResolver(conversionService));

        // Type-based argument resolution
        resolvers.add(new PrincipalMethodArgumentResolver());
        resolvers.add(new MessageMethodArgumentResolver(this.messageConverter));

        // Custom resolvers come after the built-in ones but before the payload resolver, which is
        // added last so other resolvers see each parameter first.
        resolvers.addAll(getCustomArgumentResolvers());
        resolvers.add(new PayloadMethodArgumentResolver(this.messageConverter, this.validator));

        return resolvers;
    }

    @Override
    protected List<? extends HandlerMethodReturnValueHandler> initReturnValueHandlers() {
        // A single handler that accepts every return type and drops the value, so handler methods
        // may return anything and nothing is sent back.
        return Collections.singletonList(new HandlerMethodReturnValueHandler() {
            @Override
            public boolean supportsReturnType(MethodParameter returnType) {
                return true;
            }

            @Override
            public void handleReturnValue(@Nullable Object returnValue, MethodParameter returnType, Message<?> message) throws Exception {
                // return values of handler methods are ignored
            }
        });
    }

    @Override
    protected boolean isHandler(Class<?> beanType) {
        // Both checks also count meta-annotations, so stereotypes built on @Component qualify too.
        return (AnnotatedElementUtils.hasAnnotation(beanType, Component.class) ||
                AnnotatedElementUtils.hasAnnotation(beanType, Controller.class));
    }


    @Override
    protected MessageMapping getMappingForMethod(Method method, Class<?> handlerType) {
        MessageMapping messageAnn = AnnotatedElementUtils.findMergedAnnotation(method, MessageMapping.class);
        // A @MessageMapping with no values is not registered, since no type could ever match it.
        if (messageAnn != null && messageAnn.value().length > 0) {
            return messageAnn;
        }
        return null;
    }

    @Override
    protected Set<String> getDirectLookupDestinations(MessageMapping mapping) {
        // Every mapping shares this one key, so a lookup for any message finds all registered
        // mappings.
        return Collections.singleton(DEFAULT_DESTINATION);
    }

    @Override
    protected String getDestination(Message<?> message) {
        // Pairs with getDirectLookupDestinations, so every message reaches the type check in
        // getMatchingMapping.
        return DEFAULT_DESTINATION;
    }

    @Override
    protected MessageMapping getMatchingMapping(MessageMapping mapping, Message<?> message) {
        // the "type" header selects the mapping by its values
        String type = Objects.requireNonNull(message.getHeaders().get("type", String.class));
        // A missing or non-String "type" header makes requireNonNull throw. For example, a mapping
        // with values {"login","logout"} matches type "logout", while type "ping" returns null and
        // that method is skipped.
        if (Arrays.asList(mapping.value()).contains(type)) {
            return mapping;
        }
        return null;
    }

    @Nullable
    @Override
    protected Comparator<MessageMapping> getMappingComparator(Message<?> message) {
        // No comparator is given, so matching mappings are not ranked against each other.
        return null;
    }

    @Override
    protected AbstractExceptionHandlerMethodResolver createExceptionHandlerMethodResolverFor(Class<?> beanType) {
        // Finds exception-handling methods declared on the handler's own class.
        return new AnnotationExceptionHandlerMethodResolver(beanType);
    }
}
